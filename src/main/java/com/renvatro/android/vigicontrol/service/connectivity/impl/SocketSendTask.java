/*
 * Writes a packet's data to the TCP address given by the application's reader IP and port. It then
 * reads one fixed-size reply and reports whether that reply contains ACK. doInBackground does the
 * blocking work, and onPostExecute passes its boolean result and the reply text to the
 * PacketSender.
 */
package com.renvatro.android.vigicontrol.service.connectivity.impl;

import android.util.Log;

import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.service.connectivity.Packet;
import com.renvatro.android.vigicontrol.service.connectivity.PacketSender;
import com.renvatro.android.vigicontrol.service.connectivity.SendTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class SocketSendTask extends SendTask {

    private Socket socket;
    private String responseText = "";

    public SocketSendTask(PacketSender packetSender, Packet packet) {
        super(packetSender, packet);
    }

    protected void onPostExecute(Boolean success) {
        packetSender.onSendTaskFinished(success, responseText);
    }

    protected Boolean doInBackground(Void... unused) {

        boolean complete = false;
        BufferedReader in;
        String data = packet.getData();

        Log.d("SocketSender" , RenvaTroApplication.getAppContext().getReaderIp() + "|" + RenvaTroApplication.getAppContext().getReaderPort());
        Log.d("SocketSender" , data );

        // los mensajes largos usan timeouts, buffers y respuestas de otro tamaño
        boolean isBigMessage = (data.length() > 250);

        try {
            SocketAddress socketAddress = new InetSocketAddress(RenvaTroApplication.getAppContext().getReaderIp(), RenvaTroApplication.getAppContext().getReaderPort());

            socket = new Socket();
            // For example, a 300-character payload gets 5000 ms for connecting and for reading,
            // while a 250-character one gets 2000 ms, since only lengths above 250 count as big.
            socket.connect(socketAddress, isBigMessage ? 5000 : 2000);
            socket.setSoTimeout(isBigMessage ? 5000 : 2000);

            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()), isBigMessage ? 50000 :  20000);

            out.write(data);
            out.flush();

            // One read may return fewer characters than the buffer holds. Unfilled slots stay as
            // NUL characters in responseText, so the reply is checked only by substring.
            char[] responseBuffer = new char[isBigMessage ? 31 : 56];
            in.read(responseBuffer);

            responseText = String.valueOf(responseBuffer );
            Log.d("SocketSender" , responseText );

            // NAK is only logged; success still depends on ACK below.
            if(responseText.contains("NAK"))
                packet.logNAK();

            in.close();
            out.close();

            if (responseText.contains("ACK")) {
                complete = true;
            } else
                Log.e("SocketSender", "Error en conexion");

        } catch (IOException e) {
            Log.e("SocketSender", "Error en conexion");
        }

        finally {
            // Closes the socket on every path, including an IOException after connecting.
            if(socket != null)
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        try {
            // A fixed 500 ms pause after every attempt, success or failure, delays the result and
            // any retry that follows.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return complete;
    }
}

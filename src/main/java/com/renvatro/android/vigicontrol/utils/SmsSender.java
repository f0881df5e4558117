package com.renvatro.android.vigicontrol.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;

/**
 * Clase para la configuración e inicialización de los mensajes de texto (SMS)
 */
public class SmsSender {

    //Formas de envío de mensaje
    public static final int SMS_ONE = 0;
    public static final int SMS_MULTI = 1;

    //Forma de creación del SMS: manual por aplicación o automático
    public static boolean mode = AppParams.SMS_MODE_MANUAL;

    public static void sendExtSMS(Context ctx, String phoneNumber, String message) {
        // Without a default SMS app, no activity is started and the message is dropped.
        final String defaultSMSPackage = Telephony.Sms.getDefaultSmsPackage(ctx);
        // SENDTO with smsto: opens a compose screen; the message is not sent directly.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
        intent.putExtra("sms_body", message);
        if (defaultSMSPackage != null) {
            intent.setPackage(defaultSMSPackage);
            ctx.startActivity(intent);
        }
    }

    public static void sendSMS(Context cntx, String senderPhone, String message, int how) {
        // The how argument is ignored; every mode goes through the external SMS app.
        sendExtSMS(cntx, senderPhone, message);
    }
}

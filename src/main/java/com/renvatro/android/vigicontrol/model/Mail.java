/*
 * Builds the JSON request for one outgoing mail message. The sender is formed from a device id and
 * the recipient's domain, and the schedule and delivery fields get fixed values. The recipient
 * address is embedded in a select statement string.
 */
package com.renvatro.android.vigicontrol.model;

import com.renvatro.android.vigicontrol.application.RenvaTroApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Mail {

    private String subject;
    private String mailTo;
    private String body;



    public Mail(String mailTo, String body, String subject){
        this.mailTo = mailTo;
        this.body = body;
        this.subject = subject;
    }

    /**
     * Only JSONException is caught, and it leaves a partly filled object. Other exceptions, such
     * as those from the split below, propagate to the caller.
     */
    public JSONObject getJson(){
        JSONObject result = new JSONObject();
        try {
            // The time zone passed to Calendar does not change the millisecond value. The "Z"
            // formatter uses the default zone, so dates come out like "/Date(<millis>-0500)/".
            Calendar currentDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
            SimpleDateFormat formatter = new SimpleDateFormat("Z");
            Date currentTimeZone = (Date)currentDate.getTime();
            String tz = formatter.format(currentTimeZone);
            String dateStart = "/Date(" + String.valueOf(currentDate.getTimeInMillis()) + tz + ")/";
            // A fixed negative millisecond value with the same zone suffix, used for both DateEnd
            // and RecurrentDateEnd.
            String lastDate = "/Date(-2208988380000" + tz + ")/";

            // The recipient must contain "@". Otherwise split returns a single element, index 1
            // throws ArrayIndexOutOfBoundsException, and the catch block does not handle it.
            result.put("From", RenvaTroApplication.getAppContext().getDeviceId_2() + "@" + mailTo.split("@")[1]);
            result.put("Body", body);
            result.put("DateStart", dateStart);
            result.put("DateEnd",lastDate);
            result.put("Count",0);
            result.put("Status", "A");
            result.put("Priority",500);
            // Quotes in the address are doubled so they stay inside the SQL string literal
            result.put("Query", "select '"+ mailTo.replace("'", "''") +"' as Email");
            result.put("Name", subject);//Motivo del correo enviado
            result.put("Recurrent", false);
            result.put("RecurrentType", "");
            result.put("RecurrentTime", 0);
            result.put("RecurrentDateEnd", lastDate);
            result.put("TransportType", "MAIL");

        } catch (JSONException e) {}
        return result;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMailTo() {
        return mailTo;
    }

    public void setMailTo(String mailTo) {
        this.mailTo = mailTo;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}

/*
 * Produces a Base64-encoded HMAC-SHA256 request signature from a token, an HTTP method and a URL.
 * Each instance fixes its nonce and millisecond timestamp at construction, and both go into the
 * signature. The getters return those same values, so they must be sent together with the
 * signature.
 */
package com.renvatro.android.vigicontrol.networking.retrofit.hmac;

import com.renvatro.android.vigicontrol.utils.Base64;

import java.net.URLDecoder;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SafeHeader {

    private String token = "";
    private String method = "";
    private String url = "";

    private String key = "";
    private String sign = "";
    private String utcTimeStamp;
    private String nonce;

    public SafeHeader(String SafeKey, String method, String url) {
        this.token = SafeKey;
        this.method = method;
        this.url = url;

        this.nonce = UUID.randomUUID().toString();

        utcTimeStamp = String.valueOf(System.currentTimeMillis());

        // The HMAC key is the token joined to this instance's timestamp, so the same token gives a
        // different key for instances created in different milliseconds.
        key = SafeKey + ":" + utcTimeStamp;
    }

    public String getB64Sign() throws Exception {

        // The signed text is token:timestamp:decoded URL:method:nonce; decoding makes an escaped
        // URL and its plain form sign alike, and a malformed escape throws out of this method.
        this.sign = this.token + ":" + this.utcTimeStamp + ":" + URLDecoder.decode(this.url, "UTF-8") + ":" + this.method + ":" + this.nonce;

        String hash;
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        SecretKeySpec sk = new SecretKeySpec(key.getBytes(), "HmacSHA256");
        sha256_HMAC.init(sk);

        byte[] mac_data = sha256_HMAC.doFinal(this.sign.getBytes());

        hash = Base64.encodeBytes(mac_data);

        return hash;
    }

    public String getNonce() {
        return this.nonce;
    }

    public String getUtcTimeStamp() {
        return this.utcTimeStamp;
    }

}

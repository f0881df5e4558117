/*
 * Builds and caches the Retrofit instances that services are created from, all aimed at BASE_URL,
 * which is rebuilt from the application's protocol, ip and port on each getter call. Each client
 * chains OkHttp interceptors in order: body logging, a token interceptor (absent in the clean
 * client), HMAC signing of the final URL into _t, _h and _n headers, and a response interceptor
 * that buffers the body and records the request. getClient and getLoginClient cache into the same
 * retrofit field, so the first of them to run after clearClient decides which token interceptor
 * that instance carries. clearClient resets only retrofit, not cleanRetrofit.
 */
package com.renvatro.android.vigicontrol.networking.retrofit;

import android.util.Log;

import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.networking.retrofit.hmac.SafeHeader;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;

import java.io.IOException;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    private static String protocol = RenvaTroApplication.getAppContext().getProtocol();
    private static String ip = RenvaTroApplication.getAppContext().getIp();
    private static String port = String.valueOf(RenvaTroApplication.getAppContext().getPort());
    public static String BASE_URL = protocol + "://" + ip  + ":" + port + "/";
    private static Retrofit retrofit = null;
    private static Retrofit cleanRetrofit = null;
    /**
     * Each getter replaces this builder before configuring it, and getUnsafeOkHttpClient writes
     * into whatever builder the field holds. It must therefore run after the reassignment.
     */
    private static OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
    /**
     * Appended as Oauth_Token to login requests by addToken and to every request by addLoginToken.
     */
    private static String token = "YOUR_LOGIN_TOKEN";

    /**
     * BODY level writes request and response headers and full bodies to logcat.
     */
    private static HttpLoggingInterceptor logging = new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY);

    /**
     * Chooses the token by URL and appends it with addQueryParameter, which adds rather than
     * replaces an existing Oauth_Token value.
     */
    private static Interceptor addToken = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            HttpUrl originalHttpUrl = request.url();

            HttpUrl url = originalHttpUrl;
            // The match is case-sensitive. "/rest/smarttrack/login?Json=x" gets the login token,
            // while "/Rest/Usuario/" gets the user token from SharedPreferencesRepository.
            if (originalHttpUrl.toString().contains("rest/smarttrack/login")) {
                // LoginToken
                url = originalHttpUrl.newBuilder()
                        .addQueryParameter("Oauth_Token", token)
                        .build();
            } else {
                // UserToken
                url = originalHttpUrl.newBuilder()
                        .addQueryParameter("Oauth_Token", SharedPreferencesRepository.getUserToken())
                        .build();
            }

            request = request.newBuilder().url(url).build();

            return chain.proceed(request);
        }
    };

    private static Interceptor addLoginToken = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            HttpUrl originalHttpUrl = request.url();

            HttpUrl url = originalHttpUrl.newBuilder()
                    .addQueryParameter("Oauth_Token", token)
                    .build();

            request = request.newBuilder().url(url).build();

            return chain.proceed(request);
        }
    };

    /**
     * Reads Oauth_Token from the URL as it stands when this interceptor runs, so it must come
     * after the token interceptor for the signature to cover the token. Without one,
     * queryParameter gives null. The method and full URL feed SafeHeader, and any failure is
     * rethrown as IOException, so the call fails rather than going out without the headers.
     */
    private static Interceptor hmacInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Request request2 = null;

            String oauthToken = request.url().queryParameter("Oauth_Token");
            try {
                String absoluteUrl = chain.request().url().toString();
                SafeHeader sh = new SafeHeader(oauthToken, request.method(), absoluteUrl);

                Log.d("hmacInterceptor", "_t: " + sh.getUtcTimeStamp());
                Log.d("hmacInterceptor", "_h: " + sh.getB64Sign());
                Log.d("hmacInterceptor", "_n: " + sh.getNonce());

                request2 = chain.request().newBuilder()
                .addHeader("_t", sh.getUtcTimeStamp())
                .addHeader("_h", sh.getB64Sign())
                .addHeader("_n", sh.getNonce())
                .build(); //overwrite original request
            }catch (Exception ex){
                ex.printStackTrace();
                throw new IOException(ex);
            }
            return chain.proceed(request2);
        }
    };

    /**
     * body.string() reads the whole body and consumes it, so the response is rebuilt from the same
     * string and media type for the converters downstream. Every request is logged, and codes of
     * 400 or higher also log message and body. A null body becomes the literal text "null".
     */
    private static Interceptor responseInterceptor = chain -> {
        Request request = chain.request();
        Response response = chain.proceed(request);

        String message = response.message();
        ResponseBody body = response.body();
        String bStr = body != null ? body.string() : "null";
        MediaType mt = null;
        if(body != null){
            mt = body.contentType();
        }

        if (response.code() >= 400) {
            logRequest(request);
            logResponse(message, bStr);
        } else {
            logRequest(request);
        }

        return response.newBuilder()
                .body(ResponseBody.create(mt, bStr)).build();
    };

    // retrofit cliente limpio para los servicios que no necesiten pasar token
    public static Retrofit getCleanClient() {
        // The base URL is refreshed on every call but used only at the first build, since
        // cleanRetrofit stays cached afterwards.
        refreshBaseUrl();
        if (cleanRetrofit == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS);
            getUnsafeOkHttpClient();
            httpClient.addInterceptor(logging);
            httpClient.addInterceptor(hmacInterceptor);
            httpClient.addInterceptor(responseInterceptor);
            // These override the 20 s connect timeout set above, so connect, read and write all
            // end at 30 s.
            httpClient.connectTimeout(30, TimeUnit.SECONDS);
            httpClient.readTimeout(30, TimeUnit.SECONDS);
            httpClient.writeTimeout(30, TimeUnit.SECONDS);

            cleanRetrofit = new retrofit2.Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(httpClient.build())
                    .build();
        }
        return cleanRetrofit;
    }

    public static Retrofit getClient() {
        refreshBaseUrl();
        if (retrofit == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS);
            getUnsafeOkHttpClient();
            httpClient.addInterceptor(logging);
            // addToken runs before hmacInterceptor so the signed URL already holds the user or
            // login token.
            httpClient.addInterceptor(addToken);
            httpClient.addInterceptor(hmacInterceptor);
            httpClient.addInterceptor(responseInterceptor);
            httpClient.connectTimeout(30, TimeUnit.SECONDS);
            httpClient.readTimeout(30, TimeUnit.SECONDS);
            httpClient.writeTimeout(30, TimeUnit.SECONDS);

            retrofit = new retrofit2.Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(httpClient.build())
                    .build();
        }

        return retrofit;
    }

    /**
     * The next getClient or getLoginClient rebuilds with the current BASE_URL. cleanRetrofit is
     * left cached.
     */
    public static void clearClient() {
        retrofit = null;
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS);
    }

    public static Retrofit getLoginClient() {
        try {
            refreshBaseUrl();
            if (retrofit == null) {
                // A context with no ip and port 0 yields a URL ending in "null:0/". The check runs
                // only when building, and its exception is caught below and replaced.
                if (BASE_URL.contains("null:0/")) {
                    throw new IllegalArgumentException("Url no v\u00e1lida para obtener un cliente retrofit");
                }
                // No overrides follow, so this client keeps a 20 s connect timeout and 30 s read
                // and write timeouts.
                httpClient = new OkHttpClient.Builder()
                        .connectTimeout(20, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS);
                getUnsafeOkHttpClient();
                httpClient.addInterceptor(logging);
                httpClient.addInterceptor(addLoginToken);
                httpClient.addInterceptor(hmacInterceptor);
                httpClient.addInterceptor(responseInterceptor);

                retrofit = new retrofit2.Retrofit.Builder()
                        .baseUrl(BASE_URL)
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .client(httpClient.build())
                        .build();
            }

            return retrofit;
        } catch (Exception e) {
            e.printStackTrace();
            LogRepository.addLog("Error while logging.");
            throw new IllegalArgumentException("Error getting Retrofit Login Client.");
        }
    }

    private static void refreshBaseUrl() {
        protocol = RenvaTroApplication.getAppContext().getProtocol();
        ip = RenvaTroApplication.getAppContext().getIp();
        port = String.valueOf(RenvaTroApplication.getAppContext().getPort());
        BASE_URL =  protocol + "://" + ip  + ":" + port + "/";
    }

    /**
     * setQueryParameter replaces every Oauth_Token value with "***". A line then reads, for
     * example, "/Rest/Usuario/?filter=x&Oauth_Token=*** | " followed by any body. The host is
     * dropped because only the encoded path and query are used.
     */
    private static void logRequest(Request request) {
        HttpUrl requestUrl = request.url();
        if (requestUrl.queryParameter("Oauth_Token") != null) {
            // keep the access token out of the stored log
            requestUrl = requestUrl.newBuilder().setQueryParameter("Oauth_Token", "***").build();
        }
        String url = requestUrl.encodedPath();
        String query = requestUrl.encodedQuery();
        String body = request.body() != null ? bodyToString(request.body()) : null;

        StringBuilder logRequest = new StringBuilder();
        logRequest.append(url).append(query == null ? "" : "?".concat(query))
                .append(" | ").append(body == null ? "" : body);

        Log.d("RetrofitClientReq", logRequest.toString());
        if (!logRequest.toString().isEmpty()) {
            LogRepository.addLog(logRequest.toString());
        }
    }

    /**
     * Writes the body into an okio Buffer and reads it back as UTF-8. A write failure yields the
     * text "did not work".
     */
    private static String bodyToString(final RequestBody request) {
        try {
            final Buffer buffer = new Buffer();
            if (request != null)
                request.writeTo(buffer);
            else
                return "";
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "did not work";
        }
    }

    /**
     * Formats "body | message" for logcat only. Unlike requests, it is not stored through
     * LogRepository.
     */
    private static void logResponse(String message, String body) {
        StringBuilder logResponse = new StringBuilder();
        logResponse.append(body == null ? "" : body.concat(" | ")).append(message);
        Log.d("RetrofitClientRes", logResponse.toString());
    }

    /**
     * Takes the first X509TrustManager from the platform default factory (init with a null
     * KeyStore loads the system CAs). It wraps that manager in a TLS SSLContext and installs the
     * resulting socket factory together with the manager on the current builder, as OkHttp
     * requires the pair. Any failure, including no X509 manager, becomes a RuntimeException and
     * stops client construction.
     */
    private static void getUnsafeOkHttpClient() {
        try {
            final TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);

            X509TrustManager trustManager = null;
            for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) tm;
                    break;
                }
            }
            if (trustManager == null) {
                throw new IllegalStateException("No X509TrustManager available");
            }

            // Create an ssl socket factory with the platform's default trust manager
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, new java.security.SecureRandom());

            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            httpClient.sslSocketFactory(sslSocketFactory, trustManager);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

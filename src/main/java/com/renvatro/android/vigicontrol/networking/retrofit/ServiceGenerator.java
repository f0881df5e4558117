/*
 * Hands out one lazily built Retrofit proxy per API interface and keeps it in a static field, so
 * all callers share the same instance until resetServices clears the cache. The login proxy is
 * built from RetrofitClient's login client, and every other proxy from its general client. After a
 * reset, the next getter call builds a fresh proxy from whatever client RetrofitClient returns at
 * that moment.
 */
package com.renvatro.android.vigicontrol.networking.retrofit;

import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;

public class ServiceGenerator {

    private static AssignService assignService;
    private static SessionService sessionService;
    private static MessageService messageService;
    private static LoginServiceRF loginServiceRF;
    private static ManAliveService manAliveService;
    private static GenericService genericService;

    public static AssignService getAssignService() {

        // The proxy is created on the first request only; later calls return the cached one
        // without calling RetrofitClient again.
        if (assignService == null) {
            assignService = RetrofitClient.getClient().create(AssignService.class);
        }

        return assignService;
    }

    public static SessionService getSessionService() {

        if (sessionService == null) {
            sessionService = RetrofitClient.getClient().create(SessionService.class);
        }

        return sessionService;
    }

    public static MessageService getMessageService() {

        if (messageService == null) {
            messageService = RetrofitClient.getClient().create(MessageService.class);
        }

        return messageService;
    }

    public static LoginServiceRF getLoginServiceRF() {

        // Any exception from building the login client or proxy is printed and logged, then
        // replaced by an IllegalArgumentException, so a caller gets either a proxy or that
        // exception.
        try {
            if (loginServiceRF == null) {
                loginServiceRF = RetrofitClient.getLoginClient().create(LoginServiceRF.class);
            }

            return loginServiceRF;
        } catch (Exception ex) {
            ex.printStackTrace();
            LogRepository.addLog("Error while loggingRF.");
        }

        throw new IllegalArgumentException("Error getting ServiceGenerator LoginRF.");
    }

    public static ManAliveService getManAliveService() {

        if (manAliveService == null) {
            manAliveService = RetrofitClient.getClient().create(ManAliveService.class);
        }

        return manAliveService;
    }

    public static GenericService getGenericService() {

        if (genericService == null) {
            genericService = RetrofitClient.getClient().create(GenericService.class);
        }

        return genericService;
    }

    /**
     * Clears every cached proxy so that each getter rebuilds its proxy on the next call; nothing
     * is closed or cancelled here.
     */
    public static void resetServices() {
        assignService = null;
        sessionService = null;
        messageService = null;
        loginServiceRF = null;
        manAliveService = null;
        genericService = null;
    }
}

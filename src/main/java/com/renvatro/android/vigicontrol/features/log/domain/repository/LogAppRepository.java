package com.renvatro.android.vigicontrol.features.log.domain.repository;

/**
 * Operations on the log table. Adding an entry takes only its text, because the table supplies the
 * date-time.
 */
public interface LogAppRepository {
    /**
     * Obté els logs
     *
     * @param limit Límit de registres
     */
    void fetchLogs(int limit);

    /**
     * Obté tots els logs
     */
    void fetchAllLogs();

    /**
     * Afegeix alarma al LOG
     */
    void addLog(String data);

    /**
     * Netejar campo log, esborra els registres antics del LOG
     */
    void cleanOldLogs();

}

/*
 * Wraps the response to an events load: the list of Evento rows, a success flag and a total. The
 * boxed fields stay null when the JSON lacks their keys.
 */
package com.renvatro.android.vigicontrol.model;

import java.util.List;

public class EventosResult {
    //Main Answer from Load eventos

    List<Evento> rows;
    Boolean success;
    Long total;

    public List<Evento> getRows() {
        return rows;
    }

    public Boolean getSuccess() {
        return success;
    }

    public Long getTotal() {
        return total;
    }

    public void setRows(List<Evento> rows) {
        this.rows = rows;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public void setTotal(Long total) {
        this.total = total;
    }
}

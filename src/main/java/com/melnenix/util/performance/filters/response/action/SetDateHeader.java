/*
 * Holds a header name and a date in milliseconds since the epoch, and when applied sets that date
 * header on the response, replacing any values already stored under the name.
 */
package com.melnenix.util.performance.filters.response.action;

import java.io.Serializable;

import javax.servlet.http.HttpServletResponse;

public class SetDateHeader implements ResponseAction, Serializable {

    private static final long serialVersionUID = 2209040060485095666L;
    String name;
    long date;

    public SetDateHeader(String name, long date) {
        this.name = name;
        this.date = date;
    }

    @Override
    public void applyAction(HttpServletResponse response) {
        response.setDateHeader(name, date);

    }

}

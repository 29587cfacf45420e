/*
 * Holds a header name and a date in milliseconds since the epoch, and when applied adds them as a
 * date header to the response, keeping any values already set under that name.
 */
package com.melnenix.util.performance.filters.response.action;

import java.io.Serializable;

import javax.servlet.http.HttpServletResponse;

public class AddDateHeader implements ResponseAction, Serializable {

    private static final long serialVersionUID = 4912141624638016177L;
    String name;
    long date;

    public AddDateHeader(String name, long date) {
        this.name = name;
        this.date = date;
    }

    @Override
    public void applyAction(HttpServletResponse response) {
        response.addDateHeader(name, date);

    }

}

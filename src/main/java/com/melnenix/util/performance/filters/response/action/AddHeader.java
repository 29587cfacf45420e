/*
 * Holds a header name and a string value, and when applied adds them to the response with
 * addHeader, so earlier values under the same name stay alongside it.
 */
package com.melnenix.util.performance.filters.response.action;

import java.io.Serializable;

import javax.servlet.http.HttpServletResponse;

public class AddHeader implements ResponseAction, Serializable {

    private static final long serialVersionUID = 7834811043436469124L;
    String name;
    String value;

    public AddHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public void applyAction(HttpServletResponse response) {
        response.addHeader(name, value);

    }

}

/*
 * Holds a header name and a string value, and when applied sets that header on the response with
 * setHeader, replacing any earlier values of the same name.
 */
package com.melnenix.util.performance.filters.response.action;

import java.io.Serializable;

import javax.servlet.http.HttpServletResponse;

public class SetHeader implements ResponseAction, Serializable {

    private static final long serialVersionUID = 7705036099642543688L;
    String name;
    String value;

    public SetHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public void applyAction(HttpServletResponse response) {
        response.setHeader(name, value);

    }

}

/*
 * Holds a header name and an int value, and when applied sets that integer header on the response,
 * replacing any earlier values stored under that name.
 */
package com.melnenix.util.performance.filters.response.action;

import java.io.Serializable;

import javax.servlet.http.HttpServletResponse;

public class SetIntHeader implements ResponseAction, Serializable {

    private static final long serialVersionUID = 4891733731241487767L;
    String name;
    int value;

    public SetIntHeader(String name, int value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public void applyAction(HttpServletResponse response) {
        response.setIntHeader(name, value);

    }

}

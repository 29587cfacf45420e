/*
 * Holds a header name and an int value, and when applied adds them as an integer header to the
 * response, keeping any values already present under that name.
 */
package com.melnenix.util.performance.filters.response.action;

import java.io.Serializable;

import javax.servlet.http.HttpServletResponse;

public class AddIntHeader implements ResponseAction, Serializable {

    private static final long serialVersionUID = -6119395448367749191L;
    String name;
    int value;

    public AddIntHeader(String name, int value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public void applyAction(HttpServletResponse response) {
        response.addIntHeader(name, value);

    }

}

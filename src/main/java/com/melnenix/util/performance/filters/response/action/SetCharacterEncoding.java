/*
 * Holds a charset name and sets it as the response's character encoding when applied; under the
 * servlet API this has no effect once the writer is obtained or the response is committed.
 */
package com.melnenix.util.performance.filters.response.action;

import java.io.Serializable;

import javax.servlet.http.HttpServletResponse;

public class SetCharacterEncoding implements ResponseAction, Serializable {

    private static final long serialVersionUID = 4059598772168577672L;
    String charset;

    public SetCharacterEncoding(String charset) {
        this.charset = charset;
    }

    @Override
    public void applyAction(HttpServletResponse resp) {
        resp.setCharacterEncoding(charset);
    }

}

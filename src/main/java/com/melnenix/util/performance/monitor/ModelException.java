/*
 * Checked exception for GraphModel errors; the given text is prefixed with a fixed GraphModel
 * label.
 */
package com.melnenix.util.performance.monitor;

public class ModelException extends Exception {
    private static final long serialVersionUID = 5300103983494791567L;

    ModelException(String exceptionText) {
        super("Exception in GraphModel: " + exceptionText);
    }
}

/*
 * Declares a one-method contract for handing any object message to an implementer.
 */
package com.melnenix.util.systemLog;

public interface MessageSender {
    public void sendMessage(Object msg);
}

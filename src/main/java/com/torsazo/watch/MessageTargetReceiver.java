package com.torsazo.watch;

/**
 * A receiver of the watch's messages, registered with MessageDispatcher under a path prefix.
 */
public interface MessageTargetReceiver {
    void receiveMessage(MessageDispatcher.MessageContext context);
}

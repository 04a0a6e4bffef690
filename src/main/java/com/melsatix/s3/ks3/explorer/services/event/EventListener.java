/*
 * Callback that EventPublisher invokes with the event type and its payload object.
 */
package com.melsatix.s3.ks3.explorer.services.event;

public interface EventListener {

    void handlerEvent(Events events, Object source);

}

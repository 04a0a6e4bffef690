/*
 * Process-wide event bus. A lazily created singleton holds a listener list for each Events value,
 * and publishEvent calls those listeners in registration order on the caller's thread.
 */
package com.melsatix.s3.ks3.explorer.services.event;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventPublisher {

    private static Logger logger = LoggerFactory.getLogger(EventPublisher.class);
    /**
     * The constructor fills this with an empty Vector for every Events value, so get never returns
     * null for a real enum constant.
     */
    private Map<Events, Vector<EventListener>> listeners = new HashMap<Events, Vector<EventListener>>();

    private static EventPublisher instance;

    private EventPublisher() {
        for (Events event : Events.values()) {
            listeners.put(event, new Vector<EventListener>());
        }
    }

    public static synchronized EventPublisher getInstance() {
        if (instance == null) {
            instance = new EventPublisher();
        }

        return instance;
    }

    /**
     * A listener already registered for this event is not added again, so it is called once per
     * publish.
     */
    public synchronized void addListener(Events events, EventListener listener) {
        if (!listeners.get(events).contains(listener)) {
            listeners.get(events).add(listener);
        }
    }

    public synchronized void addListener(EventListener listener, Events... eventsArray) {
        for (Events events : eventsArray) {
            addListener(events, listener);
        }
    }

    public synchronized void removeListener(Events events, EventListener listener) {
        listeners.get(events).remove(listener);
    }

    /**
     * This method is not synchronized. If the iteration itself fails, the outer catch logs only
     * the message at info level, and the remaining listeners miss this event.
     */
    public void publishEvent(Events events, Object source) {
        try {
            for (EventListener listener : listeners.get(events)) {
                // a listener that fails doesn't keep the event from the others
                try {
                    listener.handlerEvent(events, source);
                } catch (Throwable ex) {
                    logger.error("ex", ex);
                }
            }
        } catch (Throwable ex) {
            logger.info(ex.getMessage());
        }

    }
}

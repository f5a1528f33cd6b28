/*
 * Base class of the event handlers: it hands each event that the EventAdmin delivers to
 * doHandleEvent.
 */
package com.welvera.osgi.fw.utils.events;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public abstract class AbstractEventHandlerProxy implements EventHandler {

    public void handleEvent(final Event event) {
        doHandleEvent(event);
    }

    /**
     * Handle an event delivered by the EventAdmin.
     *
     * @param event The event received.
     */
    public abstract void doHandleEvent(final Event event);
}

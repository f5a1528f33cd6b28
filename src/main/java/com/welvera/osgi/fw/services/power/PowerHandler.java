/*
 * The service that other bundles register to be told when the power goes down or comes back. The
 * power manager calls every bound handler in ascending priority order.
 */
package com.welvera.osgi.fw.services.power;

import com.welvera.osgi.fw.services.power.exception.PowerHandlerException;

/**
 * A handler notified by the {@link PowerManager} on each change of the power state.
 */
public interface PowerHandler {

    /**
     * Called when the power is available again.
     */
    void onPowerUp() throws PowerHandlerException;

    /**
     * Called when the power is no longer available.
     */
    void onPowerDown() throws PowerHandlerException;

    /**
     * @return the priority of the handler; lower values are called first.
     */
    Integer getPriority();
}

/*
 * Thrown by a power handler that failed to handle a change of the power state.
 */
package com.welvera.osgi.fw.services.power.exception;

public class PowerHandlerException extends Exception {

    private static final long serialVersionUID = 1L;

    public PowerHandlerException(String message) {
        super(message);
    }
}

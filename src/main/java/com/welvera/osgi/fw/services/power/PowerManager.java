/*
 * The service that the power manager registers: other bundles ask it which source powers the
 * device.
 */
package com.welvera.osgi.fw.services.power;

/**
 * Gives the current power source of the device.
 *
 * @see PowerSource
 */
public interface PowerManager {

    /**
     * @return the current power source, or null while it could not be read.
     */
    PowerSource getPowerSource();
}

/*
 * The sources that can power the device: Power over Ethernet or the AC power supply.
 */
package com.welvera.osgi.fw.services.power;

public enum PowerSource {
    POE,
    ACPOWER
}

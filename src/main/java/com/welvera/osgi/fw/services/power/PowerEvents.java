/*
 * The power states; each name ends the topic of the event that the power manager posts.
 */
package com.welvera.osgi.fw.services.power;

public enum PowerEvents {
    UP,
    DOWN
}

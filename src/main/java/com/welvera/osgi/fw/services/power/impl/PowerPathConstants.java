/*
 * Holds the configuration keys, default values and descriptions that the power manager's property
 * annotations and lookups use, plus the file content that signals the down condition.
 */
package com.welvera.osgi.fw.services.power.impl;

public class PowerPathConstants {

    // State
    public static final String STATE_PATH = "power.pathState";
    public static final String STATE_PATH_DEFAULT_VALUE = "/tmp/sys/class/gpio/gpio29/";
    public static final String STATE_PATH_DESC = "Path to file value of state power";

    public static final String STATE_FILE = "power.fileState";
    public static final String STATE_FILE_DEFAULT_VALUE = "value";
    public static final String STATE_FILE_DESC = "Name of file value for state power";

    // Source
    public static final String SOURCE_PATH = "power.pathSource";
    public static final String SOURCE_PATH_DEFAULT_VALUE = "/tmp/sys/class/gpio/gpio16/";
    public static final String SOURCE_PATH_DESC = "Path to file value or source power";

    public static final String SOURCE_FILE = "power.fileSource";
    public static final String SOURCE_FILE_DEFAULT_VALUE = "value";
    public static final String SOURCE_FILE_DESC = "Name of file value for source power";

    /**
     * Compared with equals against the first line of each watched file: it means DOWN for the
     * state file and POE for the source file, and any other content means UP or ACPOWER.
     */
    public static final String FILE_DOWN_VALUE = "0";

}

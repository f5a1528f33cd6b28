/*
 * The events of the watch service; each name ends the topic of the event that it posts.
 */
package com.welvera.osgi.fw.file.services.watchservice;

public enum WatchServiceEvents {
    FILE_MODIFIED
}

/*
 * The service that watches directories: each modification of a file in a watched directory is
 * posted on the EventAdmin with the topic
 * com/welvera/file/services/watchservice/WatchServiceEvent/FILE_MODIFIED and the directory, as
 * given to addWatch, in the property "path".
 */
package com.welvera.osgi.fw.file.services.watchservice;

public interface WatchService {

    /**
     * Start watching a directory.
     *
     * @param dir The directory to watch.
     */
    void addWatch(String dir);

    /**
     * Stop watching a directory.
     *
     * @param dir The directory given to addWatch.
     */
    void dropWatch(String dir);
}

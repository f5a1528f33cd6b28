/*
 * Watches directories for the other components, on top of java.nio.file.WatchService. addWatch
 * registers a directory for modifications and remembers the directory string as it was given.
 * A single watcher thread, started on activation, takes each signalled key and posts one
 * file-modified event for every modification of a file in that directory, with that string in
 * the property "path". Deactivation closes the underlying watch service, which ends the thread.
 */
package com.welvera.osgi.fw.file.services.watchservice.impl;

import com.welvera.osgi.fw.file.services.watchservice.WatchService;
import com.welvera.osgi.fw.file.services.watchservice.WatchServiceEvents;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of the {@link WatchService} service.
 *
 * @see WatchServiceEvents
 */
@Component(immediate = true)
@Service
public class WatchServiceImpl implements WatchService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final static String TOPIC = "com/welvera/file/services/watchservice/WatchServiceEvent/" + WatchServiceEvents.FILE_MODIFIED;

    @Reference
    private EventAdmin eventAdmin;

    private java.nio.file.WatchService watcher;

    // The directory string given to addWatch for each key, kept as it is (trailing slash
    // included) because the listeners filter on it as a plain string.
    private final Map<WatchKey, String> watches = new ConcurrentHashMap<>();

    @Activate
    public void activate() throws IOException {
        watcher = FileSystems.getDefault().newWatchService();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                watch();
            }
        }, "WatchService");
        thread.setDaemon(true);
        thread.start();
    }

    @Deactivate
    public void deactivate() throws IOException {
        watcher.close();
        watches.clear();
    }

    @Override
    public void addWatch(String dir) {
        try {
            watches.put(Paths.get(dir).register(watcher, StandardWatchEventKinds.ENTRY_MODIFY), dir);
        } catch (IOException e) {
            logger.error("WatchService: the directory {} can't be watched.", dir, e);
        }
    }

    @Override
    public void dropWatch(String dir) {
        for (Map.Entry<WatchKey, String> watch : watches.entrySet()) {
            if (watch.getValue().equals(dir)) {
                watch.getKey().cancel();
                watches.remove(watch.getKey());
            }
        }
    }

    private void watch() {
        try {
            while (true) {
                WatchKey key = watcher.take();
                String dir = watches.get(key);
                for (WatchEvent<?> event : key.pollEvents()) {
                    if (dir != null && event.kind() == StandardWatchEventKinds.ENTRY_MODIFY) {
                        Map<String, Object> properties = new HashMap<String, Object>();
                        properties.put("path", dir);
                        eventAdmin.postEvent(new Event(TOPIC, properties));
                    }
                }
                key.reset();
            }
        } catch (ClosedWatchServiceException | InterruptedException e) {
            logger.debug("WatchService: the watcher has stopped.");
        }
    }

    /********************************
     * Service injection
     ********************************/

    protected void bindEventAdmin(final EventAdmin eventAdmin){
        this.eventAdmin = eventAdmin;
    }
    protected void unbindEventAdmin(EventAdmin admin){
        if(this.eventAdmin == admin) {
            this.eventAdmin = null;
        }
    }
}

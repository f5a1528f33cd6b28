/*
 * Tracks the device's power state (UP or DOWN) and power source (POE or ACPOWER) by watching two
 * directories and reading the first line of one file in each. On activation it reads four path and
 * file settings, asks the WatchService to watch both directories, and registers itself as an
 * EventHandler for file-modified events on exactly those paths. It then reads the initial source.
 * doHandleEvent routes each event by its path: state changes go through setPowerState, which calls
 * every bound PowerHandler in priority order and then posts a power event. Source changes only
 * update the stored source.
 */
package com.welvera.osgi.fw.services.power.impl;

import static com.welvera.osgi.fw.services.power.impl.PowerPathConstants.*;

import com.welvera.osgi.fw.file.services.watchservice.WatchService;
import com.welvera.osgi.fw.file.services.watchservice.WatchServiceEvents;
import com.welvera.osgi.fw.services.power.PowerEvents;
import com.welvera.osgi.fw.services.power.PowerHandler;
import com.welvera.osgi.fw.services.power.PowerManager;
import com.welvera.osgi.fw.services.power.PowerSource;
import com.welvera.osgi.fw.services.power.exception.PowerHandlerException;
import com.welvera.osgi.fw.utils.events.AbstractEventHandlerProxy;
import com.welvera.osgi.fw.utils.file.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of the {@link PowerManager} service.
 *
 * Example of the configuration properties:
 *
 * power.pathState=/tmp/sys/class/gpio/gpio29/
 * power.fileState=value
 * power.pathSource=/tmp/sys/class/gpio/gpio16/
 * power.fileSource=value
 *
 * @see PowerHandler
 * @see PowerEvents
 * @see PowerSource
 */
@Component(immediate = true, metatype = true)
@Service(PowerManager.class)
@Properties({
        // Each setting has a default here; getProperty only uses these values when no non-empty
        // framework property of the same name exists.
        @Property(label = STATE_PATH, description = STATE_PATH_DESC, name = STATE_PATH, value = STATE_PATH_DEFAULT_VALUE),
        @Property(label = STATE_FILE, description = STATE_FILE_DESC, name = STATE_FILE, value = STATE_FILE_DEFAULT_VALUE),
        @Property(label = SOURCE_PATH, description = SOURCE_PATH_DESC, name = SOURCE_PATH, value = SOURCE_PATH_DEFAULT_VALUE),
        @Property(label = SOURCE_FILE, description = SOURCE_FILE_DESC, name = SOURCE_FILE, value = SOURCE_FILE_DEFAULT_VALUE)
})
public class PowerManagerImpl extends AbstractEventHandlerProxy implements PowerManager {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    // Only file-modified events are subscribed; the path filter built in
    // registerEventHandlerService narrows them further to the two configured directories.
    private final static String TOPIC = "com/welvera/file/services/watchservice/WatchServiceEvent/" + WatchServiceEvents.FILE_MODIFIED;

    // Kept so deactivate can unregister the handler; it is null whenever no registration is
    // active.
    private ServiceRegistration eventHandlerSR;

    // Created lazily by bind, so it stays null until the first handler arrives; the notify loops
    // check for null before iterating.
    @Reference(
            cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE,
            bind = "bind",
            unbind = "unbind",
            referenceInterface = PowerHandler.class,
            policy = ReferencePolicy.DYNAMIC)
    private List<PowerHandler> powerHandlers;

    @Reference
    WatchService watchService;

    @Reference
    private EventAdmin eventAdmin;

    private BundleContext bundleContext;

    private String statePath;
    private String stateFile;
    private String sourcePath;
    private String sourceFile;
    // Stays null if reading the source file at activation throws, until a later source event sets
    // it.
    private PowerSource powerSource;
    private FileUtils fileUtils = new FileUtils();
    // Starts as UP without reading the state file, so a first reading of DOWN notifies handlers,
    // while a first reading of UP changes nothing.
    private PowerEvents currentPowerState = PowerEvents.UP;



    // A framework or system property wins over the component configuration; a missing or empty one
    // falls back to it. For example, power.pathState set to "" in the framework falls back to the
    // configured or default path.
    private String getProperty(String key, Map<String, Object> properties) {

        String value = this.bundleContext.getProperty(key);

        if ((value == null) || (value.isEmpty())) {
            // No system or OSGI property is defined take the cfg file.
            value = (String) properties.get(key);
        }
        return value;
    }

    @Activate
    public void activate(final ComponentContext ctxt, final Map<String, Object> properties) {

        // Must be set before the getProperty calls below, which read from it.
        this.bundleContext = ctxt.getBundleContext();

        this.statePath = getProperty(STATE_PATH, properties);
        this.stateFile = getProperty(STATE_FILE, properties);
        this.sourcePath= getProperty(SOURCE_PATH, properties);
        this.sourceFile = getProperty(SOURCE_FILE, properties);

        // The watches and the event filter both use the paths, so they must come after the
        // properties are read.
        registerToWatchService();
        registerEventHandlerService(this.bundleContext);
        // A failed read is only logged, so activation still completes with powerSource left null.
        try{
            initPowerSource();
        } catch (IOException e){
            logger.error("PlatformManagerImpl: An error occured while trying to read current power source.", e);
        }

    }

    @Deactivate
    public void deactivate(final ComponentContext ctxt) {
        unregisterToWatchService();
        unregisterEventHandlerService();
    }

    private void registerToWatchService() {
        watchService.addWatch(sourcePath);
        watchService.addWatch(statePath);
    }

    private void unregisterToWatchService() {
        watchService.dropWatch(sourcePath);
        watchService.dropWatch(statePath);
    }

    private void setPowerState(PowerEvents powerState) {

        logger.debug("PowerManager: the power state has changed from {} to {}", currentPowerState, powerState);

        // Repeated reports of the same state are ignored. Handlers run before the stored state
        // changes and before the event is posted. The topic ends with the enum name, for example
        // ".../PowerEvent/DOWN".
        if (currentPowerState != powerState){

            if(powerState == PowerEvents.DOWN){
                loopOnPowerHandlersDown();
            } else {
                loopOnPowerHandlersUp();
            }
            currentPowerState = powerState;

            eventAdmin.postEvent(new Event("com/welvera/osgi/fw/services/powermanager/PowerEvent/" + powerState, new HashMap<String, Object>()));
        }
    }

    /**
     * Provide a loop on each power Handler registered in the system to notify that power is available.
     */
    private void loopOnPowerHandlersUp() {
        logger.debug("PowerManager: send notification to the different power handlers to inform that the power is UP.");
        if(this.powerHandlers != null){
            for(PowerHandler powerHandler : new ArrayList<PowerHandler>(this.powerHandlers)){
                try{
                    powerHandler.onPowerUp();
                } catch (PowerHandlerException e){
                    logger.error("PowerManager: the handler failed: {}", powerHandler.getClass().getName(), e);
                }
            }
        }
    }

    /**
     * Provide a loop on each power Handler registered in the system to notify that power is no longer available.
     */
    private void loopOnPowerHandlersDown() {
        logger.debug("PowerManager: send notification to the different power handlers to inform that the power is DOWN.");
        if(this.powerHandlers != null){
            for(PowerHandler powerHandler : new ArrayList<PowerHandler>(this.powerHandlers)){
                try{
                    powerHandler.onPowerDown();
                } catch (PowerHandlerException e){
                    // As in the UP loop, one handler's failure does not stop the others.
                    logger.error("PowerManager: the handler failed: {}", powerHandler.getClass().getName(), e);
                }
            }
        }
    }

    /**
     * Inject the different power handlers.
     *
     * @param powerHandler The powerHandler injected.
     */
    protected void bind(PowerHandler powerHandler) {
        logger.debug("A new powerHandler service has been bound: {}, priority: {}", powerHandler.getClass().getName(), powerHandler.getPriority());
        if(this.powerHandlers == null){
            // Synchronized because handlers can be bound and unbound dynamically while
            // notifications run.
            this.powerHandlers = Collections.synchronizedList(new ArrayList<PowerHandler>());
        }
        this.powerHandlers.add(powerHandler);

        // The list is re-sorted after every add so that notification follows ascending getPriority
        // order; priorities 5, 1, 3 are called as 1, 3, 5.
        Collections.sort(this.powerHandlers , new Comparator<PowerHandler>() {
            public int compare(PowerHandler pH1, PowerHandler pH2) {
                return pH1.getPriority().compareTo(pH2.getPriority());
            }
        });
    }

    /**
     * Remove a power handler.
     *
     * @param powerHandler The powerHandler removed.
     */
    protected void unbind(PowerHandler powerHandler) {
        logger.debug("A new powerHandler service has been unbound: {}, priority: {}", powerHandler.getClass().getName(), powerHandler.getPriority());
        // Removal keeps the remaining handlers in their sorted order.
        this.powerHandlers.remove(powerHandler);
    }

    private void registerEventHandlerService(final BundleContext bc) {

        Dictionary<Object, Object> dict = new Hashtable<>();
        dict.put(EventConstants.EVENT_TOPIC, TOPIC);

        // LDAP OR filter on the event's path property. With the defaults it matches either the
        // gpio29 or the gpio16 directory string exactly, including the trailing slash.
        dict.put(EventConstants.EVENT_FILTER, "(|(path=" + statePath+ ")(path=" + sourcePath + "))");

        eventHandlerSR = bc.registerService(EventHandler.class.getName(), this, dict);
    }

    private void unregisterEventHandlerService() {
        if (eventHandlerSR != null) {
            eventHandlerSR.unregister();
            eventHandlerSR = null;
        }
    }

    @Override
    public void doHandleEvent(final Event event) {
        if (event == null) {
            logger.error("HandleEvent : No event received");
        } else {
            // The path property names the changed directory; it is compared as an exact string
            // with the configured paths.
            String directory = (String) event.getProperty("path");
            try {
                changeState(directory);
            } catch (IOException e) {
                logger.error("HandleEvent : get file content error",e);
            }
        }
    }

    private void changeState(String directory) throws IOException {
        if(directory != null){
            // The state path is checked first, so if both settings name the same directory, only
            // the state is updated.
            if(directory.equals(statePath)){
                String content = fileUtils.getFirstLine(directory, stateFile);
                // Only the exact content FILE_DOWN_VALUE means DOWN; any other line, or null,
                // means UP.
                PowerEvents newState = (content != null && content.equals(FILE_DOWN_VALUE)) ? PowerEvents.DOWN:PowerEvents.UP;
                changePowerState(newState);
                logger.debug("The power state has changed, {}", newState);
            } else if(directory.equals(sourcePath)){
                String content = fileUtils.getFirstLine(directory, sourceFile);
                // A source change only updates the field; no handlers are called and no event is
                // posted.
                changePowerSource(content);
            }
        }
    }

    private void changePowerSource(String content) {
        if( content != null && content.equals(FILE_DOWN_VALUE)){
                powerSource = PowerSource.POE;
        } else {
            powerSource = PowerSource.ACPOWER;
        }
    }

    private void changePowerState(PowerEvents powerEvents) {
        setPowerState(powerEvents);
    }

    private void initPowerSource() throws IOException {
        // Uses the same mapping as changePowerSource: FILE_DOWN_VALUE means POE, anything else
        // means ACPOWER.
        String content = fileUtils.getFirstLine(sourcePath, sourceFile);
        if (content != null && content.equals(FILE_DOWN_VALUE)) {
            powerSource = PowerSource.POE;
        } else {
            powerSource = PowerSource.ACPOWER;
        }
    }

    @Override
    public PowerSource getPowerSource() {
        logger.debug("getPowerSource {}", powerSource);
        return powerSource;
    }


    /********************************
     * Service injection
     ********************************/

    protected void bindWatchService(final WatchService watchService){
        this.watchService = watchService;
    }
    protected void unbindWatchService(final WatchService service) {
        // Clears the field only if the departing service is the one currently held, so a late
        // unbind cannot wipe out a newer binding.
        if (this.watchService == service) {
            this.watchService = null;
        }
    }

    protected void bindEventAdmin(final EventAdmin eventAdmin){
        this.eventAdmin = eventAdmin;
    }
    protected void unbindEventAdmin(EventAdmin admin){
        // Uses the same identity check as unbindWatchService.
        if(this.eventAdmin == admin) {
            this.eventAdmin = null;
        }
    }
}

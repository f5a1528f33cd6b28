/*
 * Drives PowerManagerImpl as the framework does: bind methods, activate with a ComponentContext
 * and the configuration, handleEvent with file-modified events, deactivate. The GPIO value files
 * lie in a temporary folder.
 */
package com.welvera.osgi.fw.services.power.impl;

import static com.welvera.osgi.fw.services.power.impl.PowerPathConstants.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.welvera.osgi.fw.file.services.watchservice.WatchService;
import com.welvera.osgi.fw.services.power.PowerHandler;
import com.welvera.osgi.fw.services.power.PowerSource;
import com.welvera.osgi.fw.services.power.exception.PowerHandlerException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Tests PowerManagerImpl on its own: the watch service is a stub that keeps the watched
 * directories in a set, the EventAdmin and bundle context are Mockito mocks, and file-modified
 * events are delivered by calling handleEvent right after the value file is rewritten, so
 * everything runs on the test thread. Handlers record each call in a shared list, which lets the
 * tests check call order, failing handlers and handlers bound or unbound while running. setUp
 * writes 0 into the source file so that activation finds a value to read.
 */
public class PowerManagerImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final PowerManagerImpl manager = new PowerManagerImpl();
    private final BundleContext bundleContext = mock(BundleContext.class);
    private final ServiceRegistration registration = mock(ServiceRegistration.class);
    private final EventAdmin eventAdmin = mock(EventAdmin.class);
    private final Set<String> watched = new HashSet<>();
    /**
     * A synchronized list, so handlers can add to it from whichever thread calls them.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Object> properties = new HashMap<>();
    private String stateDir;
    private String sourceDir;

    /** Records its calls in {@link #calls}, as "name:UP" or "name:DOWN". */
    private class Handler implements PowerHandler {
        private final Integer priority;
        private final boolean failing;

        Handler(Integer priority, boolean failing) {
            this.priority = priority;
            this.failing = failing;
        }

        public void onPowerUp() throws PowerHandlerException {
            call("UP");
        }

        public void onPowerDown() throws PowerHandlerException {
            call("DOWN");
        }

        /**
         * Records before throwing, so a failing handler's call is still listed and the tests can
         * see that later handlers run after it.
         */
        private void call(String state) throws PowerHandlerException {
            calls.add(priority + ":" + state);
            if (failing) {
                throw new PowerHandlerException("handler " + priority + " failed");
            }
        }

        public Integer getPriority() {
            return priority;
        }
    }

    @Before
    public void setUp() throws IOException {
        stateDir = folder.newFolder("gpio29").getPath() + "/";
        sourceDir = folder.newFolder("gpio16").getPath() + "/";
        properties.put(STATE_PATH, stateDir);
        properties.put(STATE_FILE, STATE_FILE_DEFAULT_VALUE);
        properties.put(SOURCE_PATH, sourceDir);
        properties.put(SOURCE_FILE, SOURCE_FILE_DEFAULT_VALUE);
        write(sourceDir, "0");
        // The manager registers itself as an EventHandler through the bundle context; returning a
        // mock registration lets the unregister on deactivate be verified.
        when(bundleContext.registerService(anyString(), any(), any())).thenReturn(registration);
        manager.bindEventAdmin(eventAdmin);
        // A stub that only adds and removes directory strings, so the tests can check which
        // directories the manager watches.
        manager.bindWatchService(new WatchService() {
            public void addWatch(String dir) {
                watched.add(dir);
            }

            public void dropWatch(String dir) {
                watched.remove(dir);
            }
        });
    }

    private void activate() {
        ComponentContext ctxt = mock(ComponentContext.class);
        when(ctxt.getBundleContext()).thenReturn(bundleContext);
        manager.activate(ctxt, properties);
    }

    private void write(String dir, String line) throws IOException {
        Files.write(new File(dir, "value").toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Stands in for the watch service: rewrites the value file, then delivers a FILE_MODIFIED
     * event for that directory synchronously, so the manager sees the new content at once.
     */
    private void modified(String dir, String line) throws IOException {
        write(dir, line);
        Map<String, Object> props = new HashMap<>();
        props.put("path", dir);
        manager.handleEvent(new Event("com/welvera/file/services/watchservice/WatchServiceEvent/FILE_MODIFIED", props));
    }

    private List<String> postedTopics() {
        ArgumentCaptor<Event> events = ArgumentCaptor.forClass(Event.class);
        // atLeast(0) lets the verify pass when nothing was posted and still captures every
        // postEvent so far, in call order.
        verify(eventAdmin, atLeast(0)).postEvent(events.capture());
        List<String> topics = new ArrayList<>();
        for (Event event : events.getAllValues()) {
            topics.add(event.getTopic());
        }
        return topics;
    }

    @Test
    public void frameworkPropertyWinsAndMissingOrEmptyOneFallsBackToConfiguration() throws IOException {
        String frameworkDir = folder.newFolder("other").getPath() + "/";
        // The framework property for the state path is expected to override the configured one,
        // while the empty framework source path falls back to the configured source directory.
        when(bundleContext.getProperty(STATE_PATH)).thenReturn(frameworkDir);
        when(bundleContext.getProperty(SOURCE_PATH)).thenReturn("");
        activate();

        assertEquals(new HashSet<>(Arrays.asList(frameworkDir, sourceDir)), watched);
        ArgumentCaptor<java.util.Dictionary> dict = ArgumentCaptor.forClass(java.util.Dictionary.class);
        verify(bundleContext).registerService(eq("org.osgi.service.event.EventHandler"), eq(manager), dict.capture());
        // The filter is expected to match the path property of either watched directory, the state
        // directory first.
        assertEquals("(|(path=" + frameworkDir + ")(path=" + sourceDir + "))", dict.getValue().get("event.filter"));
    }

    @Test
    public void stateChangesCallHandlersInPriorityOrderThenPostTheEvent() throws IOException {
        // Bound out of priority order, with handler 1 throwing, to show the sort and that one
        // failure stops neither the other handlers nor the posted event.
        manager.bind(new Handler(5, false));
        manager.bind(new Handler(1, true));
        manager.bind(new Handler(3, false));
        activate();

        modified(stateDir, "0");
        assertEquals(Arrays.asList("1:DOWN", "3:DOWN", "5:DOWN"), calls);
        assertEquals(Arrays.asList("com/welvera/osgi/fw/services/powermanager/PowerEvent/DOWN"), postedTopics());

        // The same state twice does nothing.
        modified(stateDir, "0");
        assertEquals(3, calls.size());

        calls.clear();
        // Writing 2 is expected to count as power up; get(1) is the second post, because the mock
        // keeps every call made since the test began.
        modified(stateDir, "2");
        assertEquals(Arrays.asList("1:UP", "3:UP", "5:UP"), calls);
        assertEquals("com/welvera/osgi/fw/services/powermanager/PowerEvent/UP", postedTopics().get(1));
    }

    @Test
    public void handlersBoundAndUnboundWhileRunning() throws IOException {
        activate();
        Handler handler = new Handler(1, false);
        manager.bind(handler);
        modified(stateDir, "0");
        // After unbinding, the next state write reaches no handler, so only the first DOWN stays
        // recorded.
        manager.unbind(handler);
        modified(stateDir, "1");
        assertEquals(Arrays.asList("1:DOWN"), calls);

        // A handler bound while the handlers are called doesn't stop the others.
        calls.clear();
        // Handler 0 binds handler 2 during the power-down round; the expected list shows the new
        // handler isn't called in that round and handler 3 still is.
        manager.bind(new Handler(0, false) {
            public void onPowerDown() throws PowerHandlerException {
                manager.bind(new Handler(2, false));
                super.onPowerDown();
            }
        });
        manager.bind(new Handler(3, false));
        modified(stateDir, "0");
        assertEquals(Arrays.asList("0:DOWN", "3:DOWN"), calls);
        // The third post overall, after the first DOWN and the post caused by writing 1.
        assertEquals("com/welvera/osgi/fw/services/powermanager/PowerEvent/DOWN", postedTopics().get(2));
    }

    @Test
    public void powerSourceIsReadAtActivationAndOnEachSourceWrite() throws IOException {
        activate();
        // setUp wrote 0 into the source file, which activation is expected to read as POE.
        assertEquals(PowerSource.POE, manager.getPowerSource());

        // Writing 1 into the source directory is expected to switch the source to ACPOWER.
        modified(sourceDir, "1");
        assertEquals(PowerSource.ACPOWER, manager.getPowerSource());
        // A source change calls no handler and posts nothing.
        assertTrue(postedTopics().isEmpty());
    }

    @Test
    public void unreadableSourceAtActivationLeavesItNullAndOtherDirectoriesAreIgnored() throws IOException {
        // With the source value file gone, activation can't read it and the source is expected to
        // stay null.
        new File(sourceDir, "value").delete();
        activate();
        assertNull(manager.getPowerSource());

        manager.bind(new Handler(1, false));
        String otherDir = folder.newFolder("gpio30").getPath() + "/";
        // A directory the manager doesn't watch changes neither the source nor any handler, even
        // with a handler bound.
        modified(otherDir, "0");
        assertNull(manager.getPowerSource());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void deactivateDropsBothWatchesAndUnregistersTheHandler() {
        activate();
        assertEquals(2, watched.size());
        // A null ComponentContext is passed; the test expects deactivate to drop both watches and
        // unregister the handler all the same.
        manager.deactivate(null);
        assertTrue(watched.isEmpty());
        verify(registration).unregister();
    }
}

/*
 * Runs WatchServiceImpl on temporary directories, alone and joined to PowerManagerImpl through an
 * EventAdmin that hands posted events to the manager, as the framework's EventAdmin does.
 */
package com.welvera.osgi.fw.file.services.watchservice.impl;

import static com.welvera.osgi.fw.services.power.impl.PowerPathConstants.*;
import static org.mockito.Mockito.*;

import com.welvera.osgi.fw.services.power.PowerHandler;
import com.welvera.osgi.fw.services.power.impl.PowerManagerImpl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentMatcher;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Checks WatchServiceImpl against real directories in a temporary folder, with a Mockito mock as
 * the EventAdmin. Each test gets a fresh service whose watcher thread starts in setUp and stops in
 * tearDown, so every check on posted events waits with a timeout. The second test routes each
 * posted event into a PowerManagerImpl, so a write to the configured state file travels through
 * the watcher to a power handler.
 */
public class WatchServiceImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final WatchServiceImpl watchService = new WatchServiceImpl();
    private final EventAdmin eventAdmin = mock(EventAdmin.class);

    @Before
    public void setUp() throws IOException {
        watchService.bindEventAdmin(eventAdmin);
        watchService.activate();
    }

    @After
    public void tearDown() throws IOException {
        // Closing the underlying watcher ends the thread's take loop, so no watcher thread
        // outlives its test.
        watchService.deactivate();
    }

    private static void write(String dir, String line) throws IOException {
        Files.write(new File(dir, "value").toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Mockito's argThat registers the matcher and returns null, so this helper only works inline
     * inside a verify call.
     */
    private static Event modified(final String dir) {
        return argThat(new ArgumentMatcher<Event>() {
            public boolean matches(Event event) {
                return event.getTopic().equals("com/welvera/file/services/watchservice/WatchServiceEvent/FILE_MODIFIED")
                        && dir.equals(event.getProperty("path"));
            }
        });
    }

    @Test
    public void modificationInWatchedDirectoryPostsItsPathUntilDropped() throws IOException {
        // The trailing slash is kept because events carry the directory string exactly as given to
        // addWatch, and the matcher compares with equals.
        String dir = folder.newFolder("gpio29").getPath() + "/";
        String other = folder.newFolder("gpio16").getPath() + "/";
        watchService.addWatch(dir);
        watchService.addWatch(other);
        // A directory that can't be watched is only logged.
        watchService.addWatch(dir + "missing/");

        write(dir, "0");
        // Events come from the watcher thread, so verify polls for up to five seconds, and at
        // least once because one write may raise several modify events.
        verify(eventAdmin, timeout(5000).atLeastOnce()).postEvent(modified(dir));

        watchService.dropWatch(dir);
        // Forgets the calls recorded so far, so the never check below only sees posts made after
        // the drop.
        reset(eventAdmin);
        write(dir, "1");
        write(other, "1");
        // Waiting for the other directory's event first gives any late event on the dropped
        // directory time to arrive before the never check.
        verify(eventAdmin, timeout(5000).atLeastOnce()).postEvent(modified(other));
        verify(eventAdmin, never()).postEvent(modified(dir));
    }

    @Test
    public void writingZeroIntoTheStateFileCallsTheHandlersPowerDown() throws Exception {
        final PowerHandler handler = mock(PowerHandler.class);
        when(handler.getPriority()).thenReturn(1);
        // Binds as the framework does; the bind methods are protected.
        final PowerManagerImpl manager = new PowerManagerImpl() {{
            bindEventAdmin(eventAdmin);
            bindWatchService(watchService);
            bind(handler);
        }};
        // Hands each posted event straight to the manager on the posting thread, so the
        // FILE_MODIFIED events from the watcher thread reach handleEvent.
        doAnswer(new Answer<Void>() {
            public Void answer(InvocationOnMock invocation) {
                manager.handleEvent((Event) invocation.getArguments()[0]);
                return null;
            }
        }).when(eventAdmin).postEvent(any(Event.class));

        String stateDir = folder.newFolder("gpio29").getPath() + "/";
        String sourceDir = folder.newFolder("gpio16").getPath() + "/";
        Map<String, Object> properties = new HashMap<>();
        properties.put(STATE_PATH, stateDir);
        properties.put(STATE_FILE, STATE_FILE_DEFAULT_VALUE);
        properties.put(SOURCE_PATH, sourceDir);
        properties.put(SOURCE_FILE, SOURCE_FILE_DEFAULT_VALUE);
        ComponentContext ctxt = mock(ComponentContext.class);
        when(ctxt.getBundleContext()).thenReturn(mock(BundleContext.class));
        manager.activate(ctxt, properties);

        write(stateDir, "0");
        // Waits for the write to pass through the watcher thread, the routed event and the manager
        // to the handler.
        verify(handler, timeout(5000)).onPowerDown();
    }
}

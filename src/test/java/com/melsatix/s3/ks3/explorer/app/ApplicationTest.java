/*
 * Runs Application.main without a display and checks which login frame it opens and what it sets
 * up. start pushes an EventQueue that catches the HeadlessException thrown by a frame constructor
 * and records the frame's class from the stack, then waits for the queued frame task to run. The
 * tests share the PreferenceService store and the DataHolder models, so the first test clears the
 * config before and after its checks.
 */
package com.melsatix.s3.ks3.explorer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melsatix.s3.ks3.explorer.app.components.DataHolder;
import com.melsatix.s3.ks3.explorer.app.components.data.FileTransferDataModel;
import com.melsatix.s3.ks3.explorer.app.frames.LoginBySecurityCodeFrame;
import com.melsatix.s3.ks3.explorer.app.frames.LoginFrame;
import com.melsatix.s3.ks3.explorer.app.handler.GlobalExceptionHandler;
import com.melsatix.s3.ks3.explorer.services.PreferenceService;
import com.melsatix.s3.ks3.explorer.services.ServiceFactory;
import com.melsatix.s3.ks3.explorer.services.job.FileTransferJob;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class ApplicationTest {

    /** Starts the program and tells which frame it opened first. */
    private static String start() throws Exception {
        final AtomicReference<String> frame = new AtomicReference<>();
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(new EventQueue() {
            @Override
            protected void dispatchEvent(AWTEvent event) {
                try {
                    super.dispatchEvent(event);
                } catch (HeadlessException e) {
                    // a headless test can't show the frame: the failed constructor names it
                    for (StackTraceElement element : e.getStackTrace()) {
                        if (element.getClassName().startsWith(LoginFrame.class.getPackage().getName())) {
                            // compareAndSet keeps only the first match, which is the class in the
                            // frames package nearest the top of the stack.
                            frame.compareAndSet(null, element.getClassName());
                        }
                    }
                }
            }
        });
        Application.main(new String[0]);
        // An empty task queued after the invokeLater in main returns only once the frame task
        // ahead of it has been dispatched, so frame.get() is set by then.
        EventQueue.invokeAndWait(() -> { });
        return frame.get();
    }

    @Test
    public void startOpensTheSecurityCodeLoginOnlyWhenACodeIsStored() throws Exception {
        PreferenceService preferences = PreferenceService.getInstance();
        preferences.clearConfig();
        assertEquals(LoginFrame.class.getName(), start());

        // A code plus keys saved under it make existSecurityCode true, so the second start opens
        // the security-code login.
        preferences.setSecurityCode("code-123");
        preferences.setAccessKey("AKTEST00000000000001", "code-123");
        preferences.setSecretKey("secret", "code-123");
        assertEquals(LoginBySecurityCodeFrame.class.getName(), start());
        preferences.clearConfig();
    }

    @Test
    public void startRegistersTheExceptionHandlerAndRefreshesTheQueueTables() throws Exception {
        start();
        assertSame(GlobalExceptionHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        assertNotNull(ServiceFactory.refreshProcessService);
        FileTransferDataModel uploadQueue = DataHolder.getInstance().getUploadQueueDataModel();
        // The job is added straight to the list without any event. A table change can then come
        // from the refresh service started by main, and the listener counts it only on the event
        // dispatch thread within 5 seconds.
        uploadQueue.getJobList().add(new FileTransferJob("test-bucket", "a.txt", "a.txt"));
        final CountDownLatch refreshed = new CountDownLatch(1);
        uploadQueue.addTableModelListener(e -> {
            if (SwingUtilities.isEventDispatchThread()) {
                refreshed.countDown();
            }
        });
        assertTrue(refreshed.await(5, TimeUnit.SECONDS));
    }
}

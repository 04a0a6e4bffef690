package com.melsatix.s3.ks3.explorer.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melsatix.s3.ks3.explorer.app.components.DataHolder;
import com.melsatix.s3.ks3.explorer.app.components.data.FileTransferDataModel;
import com.melsatix.s3.ks3.explorer.app.handler.GlobalExceptionHandler;
import com.melsatix.s3.ks3.explorer.services.ServiceFactory;
import com.melsatix.s3.ks3.explorer.services.job.FileTransferJob;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.junit.Test;

public class ApplicationTest {

    @Test
    public void startRegistersTheExceptionHandlerAndRefreshesTheQueueTables() throws Exception {
        Application.main(new String[0]);

        assertSame(GlobalExceptionHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        assertNotNull(ServiceFactory.refreshProcessService);
        FileTransferDataModel uploadQueue = DataHolder.getInstance().getUploadQueueDataModel();
        uploadQueue.getJobList().add(new FileTransferJob("test-bucket", "a.txt", "a.txt"));
        final CountDownLatch refreshed = new CountDownLatch(1);
        uploadQueue.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                refreshed.countDown();
            }
        });
        assertTrue(refreshed.await(5, TimeUnit.SECONDS));
        ServiceFactory.refreshProcessService.shutDown();
    }
}

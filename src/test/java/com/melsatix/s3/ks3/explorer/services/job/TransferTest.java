/*
 * Exercises uploads and downloads end to end after a single login for the class. A folder tree is
 * uploaded through UploadJobManager and checked by listing, and one large object is fetched back
 * in ranged parts. The upload overwrite rules are checked against an existing object. Other tests
 * run workers on their own threads and drive them through QueueOperationPanel to check pausing,
 * starting and cancelling, the table selection while progress events arrive, and that the upload
 * thread-pool queue shuts down executors beyond its size. All tests share the job list of
 * DataManager.uploadJobManager.
 */
package com.melsatix.s3.ks3.explorer.services.job;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.dto.Ks3ObjectSummary;
import com.ksyun.ks3.service.common.StorageClass;
import com.melsatix.s3.ks3.explorer.StandIn;
import com.melsatix.s3.ks3.explorer.app.components.DataHolder;
import com.melsatix.s3.ks3.explorer.app.components.DataManager;
import com.melsatix.s3.ks3.explorer.app.frames.main.task.parts.QueueOperationPanel;
import com.melsatix.s3.ks3.explorer.services.KS3Service;
import com.melsatix.s3.ks3.explorer.services.OverwriteRule;
import com.melsatix.s3.ks3.explorer.services.SettingService;
import com.melsatix.s3.ks3.explorer.services.ThreadPoolQueue;
import com.melsatix.s3.ks3.explorer.services.event.EventPublisher;
import com.melsatix.s3.ks3.explorer.services.event.Events;
import com.melsatix.s3.ks3.explorer.services.event.FileTransferEvent;
import com.melsatix.s3.ks3.explorer.services.worker.DownLoadFileWorker;
import com.melsatix.s3.ks3.explorer.services.worker.UploadFileWorker;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;

import javax.swing.AbstractButton;
import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransferTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void login() throws Exception {
        StandIn.login();
    }

    /**
     * The generator is seeded with the size, so a given size always yields the same bytes;
     * QueueTest relies on this helper too.
     */
    static byte[] randomBytes(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    /**
     * Parent folders are created first, so nested paths such as photos/sub/small.txt can be
     * written under the temporary root.
     */
    private File file(String path, byte[] data) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void anUploadedFolderIsDownloadedByteForByte() throws Exception {
        byte[] big = randomBytes(2 * 1024 * 1024 + 12345); // three 1M parts up, three 1M ranges down
        File dir = file("photos/big.bin", big).getParentFile();
        file("photos/empty.txt", new byte[0]);
        file("photos/sub/small.txt", "small".getBytes());

        // The folder itself goes under the prefix along with its contents, so the files of photos
        // end up as keys beginning in/photos/.
        UploadJobManager.addFileToJob("in/", dir, StandIn.BUCKET, CannedAccessControlList.Private,
                OverwriteRule.ALWAYS_OVERWRITE, StorageClass.Standard);
        final List<FileTransferJob> jobs = DataManager.uploadJobManager.getJobList();
        // Jobs can be listed before they finish, so the wait needs both three jobs and no running
        // job before the states are checked.
        StandIn.await(() -> jobs.size() == 3 && DataManager.uploadJobManager.getRunningJobCount() == 0);
        for (FileTransferJob job : jobs) {
            assertEquals(JobState.FINISHED, job.getJobState());
            assertEquals(100, job.getPercentage());
        }
        List<String> keys = new ArrayList<>();
        for (Ks3ObjectSummary summary : KS3Service.listAllObject(StandIn.BUCKET, "in/")) {
            keys.add(summary.getKey());
        }
        // The listing is expected to hold a key for each folder as well as for each file, in
        // sorted order, even though only the three files became jobs.
        assertEquals(Arrays.asList("in/photos/", "in/photos/big.bin", "in/photos/empty.txt", "in/photos/sub/",
                "in/photos/sub/small.txt"), keys);
        assertEquals(0, StandIn.get("in/photos/empty.txt").length);

        File saved = new File(folder.getRoot(), "down/big.bin");
        FileTransferJob download = new FileTransferJob(StandIn.BUCKET, "in/photos/big.bin", saved.getPath());
        // run() is called on the test thread, so the download is complete when it returns; 2097152
        // + 12345 bytes in 1 MiB ranges gives the three parts asserted next.
        new DownLoadFileWorker(download).run();
        assertEquals(JobState.FINISHED, download.getJobState());
        assertEquals(3, download.getAllParts().size());
        assertArrayEquals(big, Files.readAllBytes(saved.toPath()));

        // All three jobs are FINISHED, so clearing finished jobs must leave the shared list empty.
        DataManager.uploadJobManager.clearFinishedJob();
        assertTrue(jobs.isEmpty());
    }

    @Test
    public void aFolderWhosePathRepeatsInsideItKeepsTheWholePathInTheKey() throws Exception {
        String root = folder.getRoot().getPath();
        file("again" + root + "/x.txt", "x".getBytes());
        UploadJobManager.addFileToJob("nest/", new File(folder.getRoot(), "again"), StandIn.BUCKET,
                CannedAccessControlList.Private, OverwriteRule.ALWAYS_OVERWRITE, StorageClass.Standard);
        // If the root is /tmp/junit1, the file lies at again/tmp/junit1/x.txt under it, and the
        // key must be nest/again/tmp/junit1/x.txt: the copy of the root path inside the folder
        // must not be cut out of the key.
        String key = "nest/again" + root.replace(File.separator, "/") + "/x.txt";
        StandIn.await(() -> KS3Service.isFileExist(StandIn.BUCKET, key));
    }

    @Test
    public void aPoolLentBeyondTheQueuesSizeIsStoppedWhenHandedBack() {
        int size = SettingService.getThreadPoolSize(SettingService.uploadThreadKey);
        List<ExecutorService> lent = new ArrayList<>();
        // One more executor than the configured pool size is taken (size + 1 polls), so when all
        // are offered back the queue is already full by the last one.
        for (int i = 0; i <= size; i++) {
            lent.add(ThreadPoolQueue.pollExecutorService(ThreadPoolQueue.upload_queue));
        }
        for (ExecutorService pool : lent) {
            ThreadPoolQueue.offerExecutorService(ThreadPoolQueue.upload_queue, pool);
        }
        // The first executor handed back must stay usable, while the one that no longer fit, at
        // index size, must be shut down.
        assertFalse(lent.get(0).isShutdown());
        assertTrue(lent.get(size).isShutdown());
    }

    @Test
    public void theOverwriteRuleDecidesWhetherAnExistingObjectIsReplaced() throws Exception {
        StandIn.put("same.txt", "remote".getBytes(), CannedAccessControlList.Private, StorageClass.Standard);
        File local = file("same.txt", "local".getBytes());
        // The local copy is made an hour older than the object already stored, so
        // OVERWRITE_WHEN_NEWER must also skip it in the loop below.
        local.setLastModified(System.currentTimeMillis() - 3600000);

        for (OverwriteRule rule : Arrays.asList(OverwriteRule.DO_NOT_OVERWRITE, OverwriteRule.OVERWRITE_WHEN_NEWER)) {
            FileTransferJob job = new FileTransferJob(StandIn.BUCKET, "same.txt", local.getPath(),
                    CannedAccessControlList.Private, rule, StorageClass.Standard);
            new UploadFileWorker(job).run();
            // A skipped upload still ends as FINISHED, and the stored bytes stay the remote ones.
            assertEquals(JobState.FINISHED, job.getJobState());
            assertArrayEquals("remote".getBytes(), StandIn.get("same.txt"));
        }

        local.setLastModified(System.currentTimeMillis() + 3600000);
        new UploadFileWorker(new FileTransferJob(StandIn.BUCKET, "same.txt", local.getPath(),
                CannedAccessControlList.Private, OverwriteRule.OVERWRITE_WHEN_NEWER, StorageClass.Standard)).run();
        assertArrayEquals("local".getBytes(), StandIn.get("same.txt"));
    }

    @Test
    public void theSelectedRowStaysSelectedWhileProgressArrivesAndIsPaused() {
        JTable table = new JTable(DataHolder.getInstance().getUploadQueueDataModel());
        List<FileTransferJob> jobs = DataManager.uploadJobManager.getJobList();
        FileTransferJob running = new FileTransferJob(StandIn.BUCKET, "running.bin", "running.bin");
        running.setJobState(JobState.PROCESSING);
        jobs.add(running);
        EventPublisher.getInstance().publishEvent(Events.UPLOAD_JOB_CREATED,
                new FileTransferEvent(StandIn.BUCKET, "running.bin", "running.bin"));
        // The row index is taken from the job list, so the test assumes the table shows jobs in
        // list order.
        int row = jobs.indexOf(running);
        table.setRowSelectionInterval(row, row);

        // Progress of 40 percent for the selected job; the table update this causes must not clear
        // the selection.
        EventPublisher.getInstance().publishEvent(Events.TASK_PERCENT_CHANGE,
                new FileTransferEvent(StandIn.BUCKET, "running.bin", "running.bin", 40));
        assertTrue(table.isRowSelected(row));
        ((AbstractButton) new QueueOperationPanel(table).getComponent(0)).doClick(); // 暂停
        assertEquals(JobState.PAUSED, running.getJobState());
        jobs.remove(running);
    }

    @Test
    public void aPausedUploadWaitsForStartAndACancelledDownloadStops() throws Exception {
        QueueOperationPanel queue = new QueueOperationPanel(new JTable(DataHolder.getInstance().getUploadQueueDataModel()));
        // 1500 KiB is 1536000 bytes, which makes two parts of at most 1 MiB; the download below
        // waits for the page count of 2 on the same object.
        byte[] data = randomBytes(1500 * 1024);
        final FileTransferJob upload = new FileTransferJob(StandIn.BUCKET, "paused.bin", file("paused.bin", data).getPath(),
                CannedAccessControlList.Private, OverwriteRule.ALWAYS_OVERWRITE, StorageClass.Standard);
        // The job is paused before its worker starts, so the worker is expected to begin the
        // multipart upload (an upload id appears) and then wait instead of sending parts.
        queue.pauseJob(upload);
        assertEquals("已暂停", upload.getJobState().getDescription());
        Thread running = new Thread(new UploadFileWorker(upload));
        running.start();
        StandIn.await(() -> upload.getUploadedId() != null);
        Thread.sleep(300);
        assertTrue(running.isAlive());
        assertFalse(KS3Service.isFileExist(StandIn.BUCKET, "paused.bin"));
        queue.startJob(upload);
        running.join(30000);
        assertEquals(JobState.FINISHED, upload.getJobState());
        assertArrayEquals(data, StandIn.get("paused.bin"));

        File saved = new File(folder.getRoot(), "cancelled.bin");
        final FileTransferJob download = new FileTransferJob(StandIn.BUCKET, "paused.bin", saved.getPath());
        queue.pauseJob(download);
        running = new Thread(new DownLoadFileWorker(download));
        running.start();
        // Once the worker has set the page count, the cancel lands on a download that has begun,
        // and the job must then end CANCELED with no parts recorded.
        StandIn.await(() -> download.getTotalPageNum() == 2);
        queue.cancelJob(download);
        running.join(30000);
        assertEquals(JobState.CANCELED, download.getJobState());
        assertTrue(download.getAllParts().isEmpty());
    }

    @Test
    public void anUploadCancelledWhileItsPartsRunMakesNoObject() throws Exception {
        QueueOperationPanel queue = new QueueOperationPanel(new JTable(DataHolder.getInstance().getUploadQueueDataModel()));
        final FileTransferJob upload = new FileTransferJob(StandIn.BUCKET, "late.bin", file("late.bin", randomBytes(100 * 1024)).getPath(),
                CannedAccessControlList.Private, OverwriteRule.ALWAYS_OVERWRITE, StorageClass.Standard);
        queue.pauseJob(upload);
        // addJob hands the job to the manager's workers; 100 KiB fits in one part, and the wait
        // for an upload id shows that the worker has started.
        DataManager.uploadJobManager.addJob(upload);
        StandIn.await(() -> upload.getUploadedId() != null);
        // Start and cancel both happen while the test holds StandIn.requestLock, so the cancel
        // arrives while the single part is still in flight.
        synchronized (StandIn.requestLock()) {
            queue.startJob(upload);
            StandIn.await(StandIn::aRequestWaits); // its one part is on its way
            queue.cancelJob(upload);
        }
        synchronized (upload.lock) { // held by the worker until it ends
        }
        assertEquals(JobState.CANCELED, upload.getJobState());
        // A part was sent, yet no object may exist, so a cancelled job must not complete its
        // multipart upload.
        assertFalse(KS3Service.isFileExist(StandIn.BUCKET, "late.bin"));
    }
}

/*
 * Checks that a paused upload survives a restart and that saving the queue keeps only resumable
 * jobs. A multipart upload with part 1 already sent is written as a PAUSED job to the queue file.
 * A second login must then restore it without blocking on it or counting it as running. Once
 * started, the job must finish using the stored part, after which the queue file no longer exists.
 * Then saveProgress is expected to keep only CREATED, PROCESSING and PAUSED jobs, with their
 * upload ids and part ETags, and to keep working while jobs are added during the save.
 */
package com.melsatix.s3.ks3.explorer.services.job;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.dto.PartETag;
import com.ksyun.ks3.service.Ks3;
import com.ksyun.ks3.service.common.StorageClass;
import com.ksyun.ks3.service.request.InitiateMultipartUploadRequest;
import com.ksyun.ks3.service.request.UploadPartRequest;
import com.melsatix.s3.ks3.explorer.StandIn;
import com.melsatix.s3.ks3.explorer.app.components.DataHolder;
import com.melsatix.s3.ks3.explorer.app.components.DataManager;
import com.melsatix.s3.ks3.explorer.app.frames.main.task.parts.QueueOperationPanel;
import com.melsatix.s3.ks3.explorer.compent.Constants;
import com.melsatix.s3.ks3.explorer.services.OverwriteRule;
import com.melsatix.s3.ks3.explorer.services.PersistentService;
import com.melsatix.s3.ks3.explorer.services.ServiceFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.swing.JTable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QueueTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void unfinishedJobsAreSavedAtCloseAndResumedAtTheNextLogin() throws Exception {
        StandIn.login();
        // 2 MiB plus 100 bytes, which in 1 MiB parts gives parts of 1048576, 1048576 and 100
        // bytes, so the resumed upload still has two parts to send.
        byte[] data = TransferTest.randomBytes(2 * 1024 * 1024 + 100);
        File local = folder.newFile("resume.bin");
        Files.write(local.toPath(), data);

        // a multipart upload that sent its first 1M part before the program was closed
        Ks3 client = ServiceFactory.getProperClientByBucketName(StandIn.BUCKET);
        InitiateMultipartUploadRequest initiate = new InitiateMultipartUploadRequest(StandIn.BUCKET, "resume.bin");
        final FileTransferJob job = new FileTransferJob(StandIn.BUCKET, "resume.bin", local.getPath(),
                CannedAccessControlList.Private, OverwriteRule.ALWAYS_OVERWRITE, StorageClass.Standard);
        job.setUploadedId(client.initiateMultipartUpload(initiate).getUploadId());
        // Part 1 covers file offsets 0 to 1048575; its returned ETag is stored on the job, so the
        // saved job records that this part is already on the server.
        job.addParts(client.uploadPart(new UploadPartRequest(StandIn.BUCKET, "resume.bin", job.getUploadedId(), 1,
                local, 1024 * 1024, 0)));
        job.setJobState(JobState.PAUSED);
        PersistentService.saveObject(Constants.UPLOAD_FILE_QUEUE_FILE, Collections.singletonList(job));
        // the local file's first part changes: if the resumed upload sent part 1 again, it would show
        data[0]++;
        Files.write(local.toPath(), data);
        // The array is set back after the altered file is written, so the final comparison expects
        // the original first byte, which only the part sent before the change can supply.
        data[0]--;

        // the restored job's worker waits while paused, and neither the login nor the queue count waits for it
        ExecutorService other = Executors.newSingleThreadExecutor();
        // Waiting through get with a 10 second limit turns a login that blocks on the paused job
        // into a TimeoutException rather than a hung test.
        other.submit(() -> {
            StandIn.login();
            return null;
        }).get(10, TimeUnit.SECONDS);
        // This list is later cleared and refilled in place and then written by saveProgress, so
        // the test depends on it being the manager's own list rather than a copy.
        final List<FileTransferJob> jobs = DataManager.uploadJobManager.getJobList();
        // The 300 ms pause lets the restored job's worker begin before the count is read; 0 is
        // expected because a paused job must not count as running.
        Thread.sleep(300);
        assertEquals(0, (int) other.submit(DataManager.uploadJobManager::getRunningJobCount).get(10, TimeUnit.SECONDS));
        new QueueOperationPanel(new JTable(DataHolder.getInstance().getUploadQueueDataModel())).startJob(jobs.get(0));
        StandIn.await(() -> jobs.size() == 1 && jobs.get(0).getJobState() == JobState.FINISHED);
        assertArrayEquals(data, StandIn.get("resume.bin"));
        assertFalse(new File(Constants.UPLOAD_FILE_QUEUE_FILE).exists());

        // closing the main window saves only the jobs that can still go on
        jobs.clear();
        for (JobState state : JobState.values()) {
            // One job per JobState, each with an upload id and a part ETag built from the state's
            // name, so each restored entry can be matched to its source state.
            FileTransferJob saved = new FileTransferJob(StandIn.BUCKET, state.name(), local.getPath());
            saved.setUploadedId("upload-" + state);
            saved.addParts(new PartETag(1, "etag-" + state));
            saved.setJobState(state);
            jobs.add(saved);
        }
        String queueFile = new File(folder.getRoot(), "upload.queue").getPath();
        DataManager.uploadJobManager.saveProgress(queueFile);
        @SuppressWarnings("unchecked")
        List<FileTransferJob> restored = (List<FileTransferJob>) PersistentService.getObject(queueFile);
        assertEquals(3, restored.size());
        for (int i = 0; i < 3; i++) {
            JobState state = Arrays.asList(JobState.CREATED, JobState.PROCESSING, JobState.PAUSED).get(i);
            assertEquals(state, restored.get(i).getJobState());
            assertEquals("upload-" + state, restored.get(i).getUploadedId());
            assertEquals("etag-" + state, restored.get(i).getAllParts().get(0).geteTag());
        }

        // the queue is saved while a folder walk still adds jobs
        Thread walk = new Thread(() -> {
            for (int i = 0; i < 500; i++) {
                FileTransferJob added = new FileTransferJob(StandIn.BUCKET, "walk" + i, local.getPath());
                added.setJobState(JobState.FINISHED);
                try {
                    DataManager.uploadJobManager.addJob(added);
                } catch (RejectedExecutionException closed) {
                    // the upload pool stopped with the first save
                }
            }
        });
        walk.start();
        // Only the saveProgress calls on this thread can fail the test: an uncaught exception in
        // the walk thread ends that thread alone, and addJob's RejectedExecutionException is
        // swallowed there.
        while (walk.isAlive()) {
            DataManager.uploadJobManager.saveProgress(queueFile);
        }
    }
}

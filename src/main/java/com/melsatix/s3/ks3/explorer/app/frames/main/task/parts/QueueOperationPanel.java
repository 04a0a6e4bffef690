/*
 * Shows a row of buttons that act on the transfer queue in the given JTable. The per-row buttons
 * read the table's selected rows and look up each one by position in the FileTransferDataModel job
 * list. The "all" buttons walk the whole job list and also set the static
 * DownLoadJobManager.managerState. Every state change goes through pauseJob, startJob or
 * cancelJob, which check the job's current JobState and log and return when the change is not
 * allowed. Cancelling asks for confirmation first, clearing finished jobs runs on a SwingWorker
 * thread, and one button opens a logs folder next to the application's code location.
 */
package com.melsatix.s3.ks3.explorer.app.frames.main.task.parts;

import com.melsatix.s3.ks3.explorer.app.components.DataManager;
import com.melsatix.s3.ks3.explorer.app.components.data.FileTransferDataModel;
import com.melsatix.s3.ks3.explorer.app.handler.GlobalExceptionHandler;
import com.melsatix.s3.ks3.explorer.app.themes.AppColors;
import com.melsatix.s3.ks3.explorer.app.themes.fish.KFishSmallButton;
import com.melsatix.s3.ks3.explorer.compent.KUiutils;
import com.melsatix.s3.ks3.explorer.services.event.EventPublisher;
import com.melsatix.s3.ks3.explorer.services.event.Events;
import com.melsatix.s3.ks3.explorer.services.event.FileTransferEvent;
import com.melsatix.s3.ks3.explorer.services.job.DownLoadJobManager;
import com.melsatix.s3.ks3.explorer.services.job.FileTransferJob;
import com.melsatix.s3.ks3.explorer.services.job.JobState;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URLDecoder;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//任务队列中的操作栏
// 1.暂停/开始/取消-> 选中行 2.全部暂停/开始/取消队列 3.清除已完成的任务 4.打开日志目录
public class QueueOperationPanel extends JLabel {

    private Logger logger = LoggerFactory.getLogger(QueueOperationPanel.class);

    /**
     * The listeners cast this table's model to FileTransferDataModel when a button is clicked, so
     * the model must be of that type by then.
     */
    private JTable dataTable;

    @SuppressWarnings("Duplicates")
    public QueueOperationPanel(JTable dataTable) {
        this.dataTable = dataTable;
        setLayout(new FlowLayout(FlowLayout.LEFT));
        setMinimumSize(new Dimension(0, 20));
        setPreferredSize(new Dimension(0, 20));
        setBackground(Color.WHITE);
        setOpaque(false);

        KFishSmallButton pauseButton = new KFishSmallButton("暂停");
        pauseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                FileTransferDataModel dataModel = (FileTransferDataModel) dataTable.getModel();
                // Selected row indices are used directly as positions in the job list. For
                // example, if rows 0 and 2 are selected, the jobs at list positions 0 and 2 are
                // paused. With nothing selected the array is empty and nothing changes.
                int[] indices = dataTable.getSelectedRows();
                for (int idx : indices) {
                    FileTransferJob transferJob = dataModel.getJobList().get(idx);
                    pauseJob(transferJob);
                }
            }
        });
        add(pauseButton);

        KFishSmallButton startBtn = new KFishSmallButton("开始");
        startBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                FileTransferDataModel dataModel = (FileTransferDataModel) dataTable.getModel();
                int[] indices = dataTable.getSelectedRows();
                for (int idx : indices) {
                    FileTransferJob transferJob = dataModel.getJobList().get(idx);
                    startJob(transferJob);
                }
            }
        });
        add(startBtn);

        KFishSmallButton cancelBtn = new KFishSmallButton("取消");
        cancelBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // showConfirmDialog returns YES_OPTION only when the user picks yes. Choosing No
                // or Cancel, or closing the dialog, returns another value, so the jobs stay
                // untouched.
                int answer = JOptionPane.showConfirmDialog(null, "该操作无法取消, 确定操作吗?");
                // 确认
                if (answer != JOptionPane.YES_OPTION) {
                    return;
                }
                int[] indices = dataTable.getSelectedRows();
                for (int idx : indices) {
                    FileTransferDataModel dataModel = (FileTransferDataModel) dataTable.getModel();
                    FileTransferJob transferJob = dataModel.getJobList().get(idx);
                    cancelJob(transferJob);
                }
            }
        });
        add(cancelBtn);

        KFishSmallButton pauseAllButton = new KFishSmallButton("全部暂停");
        pauseAllButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The download manager state is set before the jobs are paused; pauseJob leaves
                // jobs that are not CREATED or PROCESSING unchanged.
                DownLoadJobManager.managerState = JobState.PAUSED;
                FileTransferDataModel dataModel = (FileTransferDataModel) dataTable.getModel();
                List<FileTransferJob> jobList = dataModel.getJobList();
                for (FileTransferJob job : jobList) {
                    pauseJob(job);
                }
            }
        });
        add(pauseAllButton);

        KFishSmallButton startAllButton = new KFishSmallButton("全部开始");
        startAllButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                FileTransferDataModel dataModel = (FileTransferDataModel) dataTable.getModel();
                List<FileTransferJob> jobList = dataModel.getJobList();
                for (FileTransferJob job : jobList) {
                    startJob(job);
                }
                // managerState becomes PROCESSING only after every paused job in the list has gone
                // through startJob.
                DownLoadJobManager.managerState = JobState.PROCESSING;
            }
        });
        add(startAllButton);

        KFishSmallButton cancelAllButton = new KFishSmallButton("全部取消");
        cancelAllButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int answer = JOptionPane.showConfirmDialog(null, "该操作无法取消, 确定操作吗?");
                // 确认
                if (answer != JOptionPane.YES_OPTION) {
                    return;
                }
                // After the user confirms, managerState is set to CANCELED before the jobs are
                // walked. Jobs that are already in another state keep that state, and cancelJob
                // logs a warning for each of them.
                DownLoadJobManager.managerState = JobState.CANCELED;
                FileTransferDataModel dataModel = (FileTransferDataModel) dataTable.getModel();
                List<FileTransferJob> jobList = dataModel.getJobList();
                for (FileTransferJob job : jobList) {
                    cancelJob(job);
                }
            }
        });
        add(cancelAllButton);

        KFishSmallButton clearAllFinishedJob = new KFishSmallButton("清除已完成的任务");
        clearAllFinishedJob.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Clearing runs in doInBackground, off the event thread. Finished download jobs
                // are cleared first, then finished upload jobs, and only then is the queue table
                // refreshed, so the refresh sees both lists already cleared.
                SwingWorker<Void, Void> clearWork = new SwingWorker<Void, Void>() {

                    @Override
                    protected Void doInBackground() throws Exception {
                        DataManager.downLoadJobManager.clearFinishedJob();
                        DataManager.uploadJobManager.clearFinishedJob();
                        DataManager.refreshQueueTable();
                        return null;
                    }
                };
                clearWork.execute();
            }
        });
        add(clearAllFinishedJob);

        KFishSmallButton openLogBtn = new KFishSmallButton(Color.WHITE, AppColors.BLUE, AppColors.DARK_BLUE);
        openLogBtn.setText("打开日志目录");
        openLogBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // This is the location of the jar or classes directory the class was loaded from.
                // getFile returns it URL-escaped, which is why it is decoded next. For example,
                // /opt/my%20app/explorer.jar decodes to /opt/my app/explorer.jar, and the folder
                // opened is /opt/my app/logs.
                String path = QueueOperationPanel.class.getProtectionDomain().getCodeSource().getLocation().getFile();
                try {
                    path = URLDecoder.decode(path, "UTF-8");
                    File logDir = new File(new File(path).getParent() + File.separator + "logs");
                    // When the path is missing or is not a directory, the user gets an alert with
                    // the absolute path instead.
                    if (logDir.exists() && logDir.isDirectory()) {
                        Desktop.getDesktop().open(logDir);
                    } else {
                        KUiutils.alert("日志目录不存在" + logDir.getAbsolutePath());
                    }
                } catch (Exception e1) {
                    // Any failure while decoding or opening the folder is passed to the global
                    // handler together with the current thread.
                    GlobalExceptionHandler.getInstance().uncaughtException(Thread.currentThread(), e1);
                }
            }
        });
        add(openLogBtn);

    }

    /**
     * A job moves to PAUSED only from CREATED or PROCESSING. Any other state, including PAUSED
     * itself, is logged and left as it is, so pausing a job twice has no further effect.
     */
    public void pauseJob(FileTransferJob job) {
        if (job.getJobState() != JobState.CREATED && job.getJobState() != JobState.PROCESSING) {
            logger.info("只有新建/运行中的任务才可以被暂停" + job);
            return;
        }
        logger.info("暂停job:" + job);
        job.setJobState(JobState.PAUSED);
    }

    /**
     * Only PAUSED jobs resume. Before the state switches to PROCESSING, a TASK_PERCENT_CHANGE
     * event carries the job's bucket, local path, key and current percentage, so listeners receive
     * the progress the job resumes from.
     */
    public void startJob(FileTransferJob job) {
        if (job.getJobState() != JobState.PAUSED) {
            logger.info("只有暂停中的任务才可以开始");
            return;
        }
        if (job.getJobState() == JobState.PAUSED) {
            EventPublisher.getInstance().publishEvent(Events.TASK_PERCENT_CHANGE,
                    new FileTransferEvent(
                            job.getBucketName(),
                            job.getLocalPath(),
                            job.getKeyObject(),
                            job.getPercentage()));
            logger.info("恢复执行job:" + job);
            job.setJobState(JobState.PROCESSING);
        }

    }

    /**
     * A job can be cancelled from CREATED, PROCESSING or PAUSED. Any other state gets a warning
     * and is left as it is. This method asks for no confirmation; the button listeners do that
     * before calling it.
     */
    public void cancelJob(FileTransferJob job) {
        if (job.getJobState() == JobState.CREATED || job.getJobState() == JobState.PROCESSING || job.getJobState() == JobState.PAUSED) {
            logger.info("取消job:" + job);
            job.setJobState(JobState.CANCELED);

        } else {
            logger.warn("job状态不正确, 不能取消");
        }
    }
}

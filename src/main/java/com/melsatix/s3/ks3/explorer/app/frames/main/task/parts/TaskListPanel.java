/*
 * Builds a tabbed pane with an upload tab and a download tab. Each tab holds a TaskListContainer
 * around a JTable bound to the matching queue model from DataHolder, with the progress column
 * drawn by a ProgressBarRenderer. The upload builder runs first, so upload is tab index 0 and
 * download is index 1.
 */
package com.melsatix.s3.ks3.explorer.app.frames.main.task.parts;

import com.melsatix.s3.ks3.explorer.app.components.DataHolder;
import com.melsatix.s3.ks3.explorer.app.components.data.FileTransferDataModel;
import com.melsatix.s3.ks3.explorer.app.themes.fish.KFishTabbedPaneUI;
import com.melsatix.s3.ks3.explorer.compent.KUiutils;
import com.melsatix.s3.ks3.explorer.compent.ProgressBarRenderer;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JTabbedPane;
import javax.swing.JTable;

/**
 * Description: 任务列表
 *
 */
public class TaskListPanel extends JTabbedPane {
    private JTable uploadQueueTable;
    private JTable downloadQueueTable;
    /**
     * Both queue models are read from the holder returned by DataHolder.getInstance().
     */
    private DataHolder dataHolder = DataHolder.getInstance();
    private TaskListContainer uploadTaskListContainer;
    private TaskListContainer downloadTaskListContainer;
    public TaskListPanel(){
        //init
        GridBagLayout layout = new GridBagLayout();
        this.setLayout(layout);
        this.setBackground(Color.WHITE);
        // Being non-opaque, the pane does not fill its own white background, so the parent shows
        // through around the tabs.
        this.setOpaque(false);
        GridBagConstraints gbc = KUiutils.newGridBagConstraints();
        // The custom tab UI is installed before any tab is added, so both tabs are drawn by it.
        this.setUI(new KFishTabbedPaneUI());
        this.setFont(KUiutils.loginFont);
        buildUploadQueuePanel(layout, gbc);
        buildDownloadQueuePanel(layout, gbc);
    }

    private void buildUploadQueuePanel(GridBagLayout layout, GridBagConstraints gbc){
        uploadQueueTable = new JTable(dataHolder.getUploadQueueDataModel());
        // A fixed 20-pixel row height leaves room for the progress bar drawn in each row.
        uploadQueueTable.setRowHeight(20);
        // JTable.getColumn throws IllegalArgumentException if the model has no column with the
        // identifier processColumn.
        uploadQueueTable.getColumn(FileTransferDataModel.processColumn).setCellRenderer(new ProgressBarRenderer());
        // The container gets the fully set-up table, renderer included, and wraps it in its own
        // scroll pane.
        uploadTaskListContainer = new TaskListContainer(uploadQueueTable);

        // Adds the container as the upload tab, titled "上传" (upload).
        this.add("上传", uploadTaskListContainer);
    }
    private void buildDownloadQueuePanel(GridBagLayout layout, GridBagConstraints gbc){
        downloadQueueTable = new JTable(dataHolder.getDownLoadQueueDataModel());
        downloadQueueTable.setRowHeight(20);
        // Same setup as the upload table; each table gets its own renderer instance, and getColumn
        // fails the same way if the column is absent.
        downloadQueueTable.getColumn(FileTransferDataModel.processColumn).setCellRenderer(new ProgressBarRenderer());
        downloadTaskListContainer = new TaskListContainer(downloadQueueTable);
        this.add("下载", downloadTaskListContainer);
    }

}

/*
 * Builds the application's main window and offers other code one place to read the file-list
 * selection and update labels. The constructor registers the frame in the shared DataHolder and
 * sizes it. It then lays out a navigation column beside two content panels with one shared set of
 * GridBagConstraints. Next it loads bucket data and shows the explorer panel. Last, it publishes
 * start-up events so listeners can fill in their initial text. Later calls switch which content
 * panel is visible and forward selections and label updates to nested components.
 */
package com.melsatix.s3.ks3.explorer.app.frames.main;

import com.melsatix.s3.ks3.explorer.app.components.DataHolder;
import com.melsatix.s3.ks3.explorer.app.components.DataManager;
import com.melsatix.s3.ks3.explorer.app.components.data.FileInfo;
import com.melsatix.s3.ks3.explorer.app.components.data.FileListDataModel;
import com.melsatix.s3.ks3.explorer.app.frames.main.explorer.FileExplorerPanel;
import com.melsatix.s3.ks3.explorer.app.frames.main.navigation.NavigationPanel;
import com.melsatix.s3.ks3.explorer.app.frames.main.task.TaskPanel;
import com.melsatix.s3.ks3.explorer.app.handler.ClosingHandler;
import com.melsatix.s3.ks3.explorer.app.themes.AppColors;
import com.melsatix.s3.ks3.explorer.compent.KFrame;
import com.melsatix.s3.ks3.explorer.compent.KUiutils;
import com.melsatix.s3.ks3.explorer.compent.StringUtils;
import com.melsatix.s3.ks3.explorer.services.event.EventPublisher;
import com.melsatix.s3.ks3.explorer.services.event.Events;
import com.ksyun.ks3.dto.Bucket;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 此类是整个程序的主界面，包括三块panel, 1. 左边的导航panel,用于切换文件浏览界面和传输进度界面。另外还有传输速度。
 * 2.右边用于展示的panel，包括上面的工具栏和下面的文件列表。 3. 传输界面，用于展示上传和下载进度。
 * 
 * @see com.melsatix.s3.ks3.explorer.app.frames.main.navigation.NavigationPanel
 * @see com.melsatix.s3.ks3.explorer.app.frames.main.explorer.FileExplorerPanel
 * @see com.melsatix.s3.ks3.explorer.app.frames.main.task.TaskPanel
 */
public class MainFrame extends KFrame {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private DataHolder dataHolder = DataHolder.getInstance();

    private NavigationPanel navigationPanel;

    private FileExplorerPanel fileExplorerPanel;

    private TaskPanel taskPanel;

    public MainFrame(boolean isBucketNameLogin, String bucketName) {
        super();
        getContentPane().setLayout(new BorderLayout());
        // The frame is registered before any panel is built, so code that runs while panels or
        // data are created can already reach it through DataHolder.
        dataHolder.setMainFrame(this);

        this.setUpUI();
        KUiutils.setLookAndFeel();
        KUiutils.placeToCenter(this);
        this.setResizable(true);
        this.getContentPane().setBackground(AppColors.BG_GRAY);

        GridBagLayout layout = new GridBagLayout();
        this.setLayout(layout);

        // One constraints object is reused for all three panels: gridx RELATIVE places each panel
        // after the previous one in the same row. Each builder changes only weightx before
        // setConstraints records the constraints for that panel.
        GridBagConstraints gbc = KUiutils.newGridBagConstraints();
        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;

        buildNavigationPanel(layout, gbc);
        buildFileExplorerPanel(layout, gbc);
        buildTaskPanel(layout, gbc);

        // Data loading runs after all three panels exist, because updates caused by it may reach
        // the toolbar or status labels.
        loadData(isBucketNameLogin, bucketName);
        showExplorerPanel();

        // UI初始化完成后再发布初始事件。
        EventPublisher.getInstance().publishEvent(Events.TRANSFER_SPEED_CHANGED, null);
        EventPublisher.getInstance().publishEvent(Events.FILE_UPLOADED, null);
        EventPublisher.getInstance().publishEvent(Events.DOWNLOAD_JOB_CREATED, null);
        this.addWindowListener(new ClosingHandler());
    }

    private void setUpUI() {
        // The maximum size is the full screen. The minimum size is 60% of its width and 40% of its
        // height, so a 1920x1080 screen gives a minimum of 1152x432.
        float maxRule = 0.6f;
        float miniRule = 0.4f;
        Dimension screenSize = KUiutils.getScreenSize();
        Dimension maxSize = new Dimension((int) screenSize.getWidth(), (int) (screenSize.getHeight()));
        Dimension miniSize = new Dimension((int) (maxRule * screenSize.getWidth()), (int) (screenSize.getHeight() * miniRule));

        setMaximumSize(maxSize);
        setMinimumSize(miniSize);
    }

    private void buildNavigationPanel(GridBagLayout layout, GridBagConstraints gbc) {
        navigationPanel = new NavigationPanel();
        this.add(navigationPanel);
        // A weightx of 0 gives the navigation column no share of extra horizontal space, so it
        // keeps its preferred width.
        gbc.weightx = 0.0;
        layout.setConstraints(navigationPanel, gbc);
    }

    private void buildFileExplorerPanel(GridBagLayout layout, GridBagConstraints gbc) {
        fileExplorerPanel = new FileExplorerPanel();
        this.add(fileExplorerPanel);
        // The explorer and task panels both take weightx 1.0 and start hidden. GridBagLayout skips
        // invisible components, so the one shown by showExplorerPanel or showTaskPanel takes all
        // remaining width.
        gbc.weightx = 1.0;
        fileExplorerPanel.setVisible(false);
        layout.setConstraints(fileExplorerPanel, gbc);
    }

    private void buildTaskPanel(GridBagLayout layout, GridBagConstraints gbc) {
        taskPanel = new TaskPanel();
        this.add(taskPanel);
        gbc.weightx = 1.0;
        taskPanel.setVisible(false);
        layout.setConstraints(taskPanel, gbc);
    }

    public Bucket getSelectedBucket() {

        // The cast holds only if the combo box stores Bucket items; with nothing selected this
        // returns null.
        return (Bucket) fileExplorerPanel.getToolBarPanel().getBucketComboBox().getSelectedItem();
    }

    public FileInfo getFileInfo(int index) {
        // The index is used directly as a row of the shared file list model.
        return dataHolder.getFileListDataModel().getRow(index);
    }

    public FileInfo getSelectedFileInfo() {
        int idx = fileExplorerPanel.getExplorerPanel().getFileDisplayTable().getSelectedRow();

        // JTable reports -1 when no row is selected, and that case gives null instead of a model
        // lookup.
        if (idx < 0) {
            return null;
        }

        return getFileInfo(idx);
    }

    public int getSelectedFileCount() {
        return fileExplorerPanel.getExplorerPanel().getFileDisplayTable().getSelectedRowCount();
    }

    public List<FileInfo> getSelectedFiles() {
        List<FileInfo> fileInfos = new ArrayList<>();

        // The selected rows come in ascending order, so the result follows table order. With no
        // selection it is an empty list, never null.
        int[] indices = fileExplorerPanel.getExplorerPanel().getFileDisplayTable().getSelectedRows();

        for (int idx : indices) {
            fileInfos.add(getFileInfo(idx));
        }

        return fileInfos;
    }
    
    public void loadData(boolean isBucketNameLogin, String bucketName) {
        // A single bucket is loaded only for a bucket-name login with a non-blank name. A blank
        // name falls back to listing all buckets.
        if (isBucketNameLogin && StringUtils.isNotBlank(bucketName)) {
            DataManager.loadBucket(bucketName);
        } else {
            DataManager.loadBuckets();
        }
    }
    
    public void showExplorerPanel() {
        // Exactly one content panel is visible after either switch method, which the layout relies
        // on to give that panel the full width.
        fileExplorerPanel.setVisible(true);
        taskPanel.setVisible(false);
    }

    public void showTaskPanel() {
        fileExplorerPanel.setVisible(false);
        taskPanel.setVisible(true);
    }

    public void updateExplorerPath(String path) {
        fileExplorerPanel.getToolBarPanel().getPathField()
        .setText(path);
    }

    public void updateRegionPanel(String text) {
        fileExplorerPanel.getStatusBarPanel().getRegionLabel()
                .setText(text);
    }

    public void updateInfoPanel(String text) {
        fileExplorerPanel.getStatusBarPanel().getInfoLabel().setText(text);
    }

    public void updateUploadTabPaneText(String text) {
        taskPanel.getStatusBarPanel().getLblUploadQueue().setText(text);

    }

    public void updateUploadSpeedText(String text) {
        taskPanel.getStatusBarPanel().getLblUploadSpeed().setText(text);
    }

    public void updateDownloadTabPaneText(String text) {
        taskPanel.getStatusBarPanel().getLblDownloadQueue().setText(text);
    }

    public void updateDownloadSpeedText(String text) {
        taskPanel.getStatusBarPanel().getLblDownloadSpeed().setText(text);
    }

    public void refreshFileExplorerTable() {
        FileListDataModel fileListDataModel = dataHolder.getFileListDataModel();
        // The reload reuses the bucket and prefix that the model currently holds, so the view
        // refreshes in place instead of navigating.
        DataManager.loadFiles(fileListDataModel.getBucket(), fileListDataModel
                .getPrefix(), "", false);
    }

    public boolean isFileListTableScrollBarShowing() {
        // isShowing is true only when the scroll bar is visible and its window is on screen, not
        // just when the scroll bar exists.
        return getFileExplorerPanel().getExplorerPanel()
                .getFileListingScrollPane().getVerticalScrollBar().isShowing();
    }

    public void disableFileSelection() {
        getFileExplorerPanel().getExplorerPanel().getFileDisplayTable()
                .setRowSelectionAllowed(false);
    }

    public void enableFileSelection() {
        getFileExplorerPanel().getExplorerPanel().getFileDisplayTable()
                .setRowSelectionAllowed(true);
    }

    public void updateNavigationTaskText(String text) {
        // The fixed task-management label is kept as a prefix, and the caller supplies only the
        // trailing status text.
        getNavigationPanel().getNavListPanel().getBtnShowTaskPanel().setText("任务管理 "
                + text);
    }

    public NavigationPanel getNavigationPanel() {
        return navigationPanel;
    }

    public FileExplorerPanel getFileExplorerPanel() {
        return fileExplorerPanel;
    }

    public TaskPanel getTaskPanel() {
        return taskPanel;
    }
}

/*
 * Process-wide singleton holding the shared Swing models and UI state: the bucket combo model, the
 * file list table model, the upload and download queue models, the current path text and the main
 * frame. The combo and file list models are built with the instance. The queue models and main
 * frame stay null until their setters run, so callers must set them before reading them.
 */
package com.melsatix.s3.ks3.explorer.app.components;

import com.melsatix.s3.ks3.explorer.app.components.data.FileListDataModel;
import com.melsatix.s3.ks3.explorer.app.components.data.FileTransferDataModel;
import com.melsatix.s3.ks3.explorer.app.frames.main.MainFrame;
import com.melsatix.s3.ks3.explorer.app.frames.main.explorer.compent.FileDisplayTable;

import javax.swing.DefaultComboBoxModel;

public class DataHolder {

  /**
   * Created lazily by the synchronized getInstance, so concurrent first calls still get one
   * instance.
   */
  private static DataHolder instance;

  private DataHolder() {}

  private DefaultComboBoxModel bucketListModel = new DefaultComboBoxModel<>();

  private FileListDataModel fileListDataModel =
      new FileListDataModel(FileDisplayTable.FILE_LIST_TABLE_HEADERS);

  /**
   * Null until set, which happens in DataManager's static initializer; the download queue model
   * below works the same way.
   */
  private FileTransferDataModel uploadQueueDataModel;

  private FileTransferDataModel downLoadQueueDataModel;

  /**
   * Starts as an empty string rather than null.
   */
  private String pathValue = "";
  /**
   * Null until setMainFrame is called; readers that may run earlier must check for null.
   */
  private MainFrame mainFrame;

  public static synchronized DataHolder getInstance() {
    if (instance == null) {
      instance = new DataHolder();
    }
    return instance;
  }

  public DefaultComboBoxModel getBucketListModel() {
    return bucketListModel;
  }

  public FileListDataModel getFileListDataModel() {
    return fileListDataModel;
  }

  public String getPathValue() {
    return pathValue;
  }

  public void setPathValue(String pathValue) {
    this.pathValue = pathValue;
  }

  public MainFrame getMainFrame() {
    return mainFrame;
  }

  public void setMainFrame(MainFrame mainFrame) {
    this.mainFrame = mainFrame;
  }

  public FileTransferDataModel getUploadQueueDataModel() {
    return uploadQueueDataModel;
  }

  public void setUploadQueueDataModel(FileTransferDataModel uploadQueueDataModel) {
    this.uploadQueueDataModel = uploadQueueDataModel;
  }

  public FileTransferDataModel getDownLoadQueueDataModel() {
    return downLoadQueueDataModel;
  }

  public void setDownLoadQueueDataModel(FileTransferDataModel downLoadQueueDataModel) {
    this.downLoadQueueDataModel = downLoadQueueDataModel;
  }

}

/*
 * Builds the row of buttons above the object list: upload, download, delete, create folder, get
 * address, set ACL and restore. Each click handler reads the current bucket, folder prefix and
 * selection from the DataHolder's MainFrame and file list model, so it always acts on what is
 * shown at click time. Creating folders, deleting and queueing folder downloads run in
 * SwingWorkers, while the ACL, HEAD and restore requests run inside the click handler. Restore
 * state is shared through FileListDataModel.restoreTypeCache, keyed by bucket name followed
 * directly by object key, with true for restored and false for restore in progress. The restore
 * button, checkRestoreType, RestoreTypePoller and the delete worker all read or write that cache.
 */
package com.melsatix.s3.ks3.explorer.app.frames.main.explorer.parts;

import com.melsatix.s3.ks3.explorer.app.components.DataHolder;
import com.melsatix.s3.ks3.explorer.app.components.DataManager;
import com.melsatix.s3.ks3.explorer.app.components.data.FileInfo;
import com.melsatix.s3.ks3.explorer.app.components.data.FileListDataModel;
import com.melsatix.s3.ks3.explorer.app.frames.DialogHelper;
import com.melsatix.s3.ks3.explorer.app.frames.main.MainFrame;
import com.melsatix.s3.ks3.explorer.app.frames.main.explorer.compent.GetPrivateObjectUrlDialog;
import com.melsatix.s3.ks3.explorer.app.frames.main.explorer.compent.GetPublicObjectUrlDialog;
import com.melsatix.s3.ks3.explorer.app.handler.GlobalExceptionHandler;
import com.melsatix.s3.ks3.explorer.app.themes.tuna.AppIcons;
import com.melsatix.s3.ks3.explorer.app.themes.tuna.TunaSmallButton;
import com.melsatix.s3.ks3.explorer.compent.DelFileDialog;
import com.melsatix.s3.ks3.explorer.compent.Constants;
import com.melsatix.s3.ks3.explorer.compent.KUiutils;
import com.melsatix.s3.ks3.explorer.compent.StringUtils;
import com.melsatix.s3.ks3.explorer.services.KS3Service;
import com.melsatix.s3.ks3.explorer.services.OverwriteRule;
import com.melsatix.s3.ks3.explorer.services.ServiceFactory;
import com.melsatix.s3.ks3.explorer.services.event.EventListener;
import com.melsatix.s3.ks3.explorer.services.event.EventPublisher;
import com.melsatix.s3.ks3.explorer.services.event.Events;
import com.melsatix.s3.ks3.explorer.services.event.FileTransferEvent;
import com.melsatix.s3.ks3.explorer.services.job.DownLoadJobManager;
import com.melsatix.s3.ks3.explorer.services.job.FileTransferJob;
import com.melsatix.s3.ks3.explorer.services.job.JobState;
import com.melsatix.s3.ks3.explorer.services.job.UploadJobManager;
import com.ksyun.ks3.dto.AccessControlPolicy;
import com.ksyun.ks3.dto.Bucket;
import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.dto.HeadObjectResult;
import com.ksyun.ks3.dto.Ks3ObjectSummary;
import com.ksyun.ks3.service.Ks3;
import com.ksyun.ks3.service.common.StorageClass;
import com.ksyun.ks3.service.request.HeadObjectRequest;
import com.ksyun.ks3.service.request.PutObjectACLRequest;
import com.ksyun.ks3.utils.HttpUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件管理的按钮栏面板
 */
public class ButtonBarPanel extends JPanel {

	private static Logger log = LoggerFactory.getLogger(ButtonBarPanel.class);

	private JButton btnUpload;
	private JButton btnDownload;
	private JButton btnDeleteObject;
	private JButton btnCreateDir;
	private JButton btnGetObjectUrl;
	private JButton btnSetACL;
	private JButton btnRestore;
	private JLabel emptyLabel;
	/**
	 * Shared holder for the main frame and file list model; handlers call it on each click instead
	 * of keeping copies, so they see the current bucket and selection.
	 */
	private DataHolder dataHolder = DataHolder.getInstance();
	/**
	 * One progress dialog is reused for every delete run; each run attaches its own worker through
	 * setWorker before the dialog is shown.
	 */
	private DelFileDialog delFileDialog = new DelFileDialog();
	/**
	 * Runs RestoreTypePoller tasks. A poller keeps its thread until its object reports a finished
	 * restore, so at most four objects are polled at once and later tasks wait in the pool's
	 * queue.
	 */
	ExecutorService getRestoreTypePool = Executors.newFixedThreadPool(4);

	/**
	 * Builds the buttons in order with one shared constraints object, then adds a stretching label
	 * at the end.
	 */
	public ButtonBarPanel() {

		GridBagLayout layout = new GridBagLayout();
		setLayout(layout);
		setOpaque(false);

		GridBagConstraints gbc = KUiutils.newGridBagConstraints();
		gbc.fill = GridBagConstraints.NONE; // reset to default
		gbc.anchor = GridBagConstraints.WEST;
		// RELATIVE places each component to the right of the previous one, and the right inset
		// leaves a 10-pixel gap after each button.
		gbc.gridx = GridBagConstraints.RELATIVE;
		gbc.weightx = 0.0;
		gbc.insets = new Insets(0, 0, 0, 10);

		// Call order is the left-to-right order on screen. buildEmptyLabel changes fill and
		// weightx on the shared gbc, so it has to stay last or later buttons would stretch too.
		buildBtnUpload(layout, gbc);
		buildBtnDownload(layout, gbc);
		buildBtnDelete(layout, gbc);
		buildBtnCreateDir(layout, gbc);
		buildBtnGetObjectUrl(layout, gbc);
		buildBtnSetAcl(layout, gbc);
		buildBtnRestore(layout, gbc);
		buildEmptyLabel(layout, gbc);

	}

	/**
	 * The button is used to Upload the file you select,which is able to upload
	 * multiple files once all of the path in the facade.
	 * @param layout
	 * @param gbc
     */
	private void buildBtnUpload(GridBagLayout layout, GridBagConstraints gbc) {

		// Uploads the selected local files and folders into the current folder of the selected
		// bucket, after asking for the ACL, storage class and overwrite rule.
		btnUpload = new TunaSmallButton(AppIcons.UPLOAD_OBJECT_ICON, "上传文件");
		btnUpload.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// 上传的是当前bucket下的子文件或者文件夹
				MainFrame mainFrame = dataHolder.getMainFrame();
				// The prefix is the folder currently listed, and uploaded entries are placed under
				// it.
				Bucket selectedBucket = mainFrame.getSelectedBucket();
				String prefix = dataHolder.getFileListDataModel().getPrefix();
				if (selectedBucket == null) {
					JOptionPane.showMessageDialog(null, "请先选择一个bucket", "上传文件出错",
							JOptionPane.WARNING_MESSAGE);//左下角没有点击bucket时的提示
					return;
				}
				JFileChooser openFileChooser = new JFileChooser();
				openFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				openFileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
				// Files and directories can both be picked, several at once; each picked entry
				// becomes one upload call below.
				openFileChooser.setMultiSelectionEnabled(true);
				int index = openFileChooser.showDialog(null, "选择并上传");  //点击按钮后跳出文件选择框

				if (index != JFileChooser.APPROVE_OPTION) { //没有选择文件时
					return;
				}
                //获取ACL 和 storeClass
				Map<String, Object> result = DialogHelper.chooseAclAndStoreClass();
				// Only a null ACL counts as a cancelled dialog; the storage class is passed on as
				// the dialog returned it.
				CannedAccessControlList acl = (CannedAccessControlList) result.get(Constants.ACL_KEY);
				StorageClass storageClass = (StorageClass) result.get(Constants.STORE_CLASS_KEY);
				if (acl == null) {
					return;
				}
				//若上传的文件已经存在 则弹出框提示
				File[] files = openFileChooser.getSelectedFiles();
				// One overwrite rule is chosen for the whole selection against the bucket's
				// existing objects; a null rule means the user backed out.
				OverwriteRule overwriteRule = DialogHelper.chooseOverWriteRule(selectedBucket.getName(), files);
				if (overwriteRule == null) {
					return;
				}

				// Every picked entry is handed to UploadJobManager with the same prefix, bucket,
				// ACL, overwrite rule and storage class.
				for (File file : files) {
					UploadJobManager.addFileToJob(prefix, file, selectedBucket.getName(), acl, overwriteRule, storageClass);
				}
			}
		});

		// GridBagLayout.setConstraints stores a copy of gbc, so later changes to the shared object
		// do not move this button.
		add(btnUpload);
		layout.setConstraints(btnUpload, gbc);
	}


	private void buildBtnCreateDir(GridBagLayout layout, GridBagConstraints gbc) {

		// Creates an empty folder object under the current prefix of the selected bucket, in the
		// background.
		btnCreateDir = new TunaSmallButton(AppIcons.ADD_FOLDER_ICON, "创建文件夹");
		btnCreateDir.addActionListener(new ActionListener() {
            // Rejects names made only of slashes: "//" becomes "" and fails, while "a/b" becomes
            // "ab" and passes, so names with inner slashes are allowed.
            public boolean checkDirName(String dirname) {
                if (StringUtils.isBlank(dirname.replace("/", ""))) {
                    return false;
                } else {
                    return true;
                }
            }

            public void actionPerformed(ActionEvent e) {
				MainFrame mainFrame = dataHolder.getMainFrame();
				Bucket selectedBucket = mainFrame.getSelectedBucket();
				if(selectedBucket == null){
					KUiutils.alert("请先选中一个bucket");
					return;
				}
				//新建文件夹名称
				String dirName = JOptionPane.showInputDialog(null, "输入文件夹的名称");
				// Only non-blank input is checked here. A cancelled (null) or blank name passes
				// this check and is dropped by the isNotBlank guard further down, so nothing is
				// created.
				if (StringUtils.isNotBlank(dirName) && !checkDirName(dirName)) {
					KUiutils.alert("文件夹名称不合法");
					return;
				}
				final String bucketName = mainFrame.getSelectedBucket().getName();
				String prefix = dataHolder.getFileListDataModel().getPrefix(); //获取当前目录路径
				// Folder key is prefix + name + "/". For example, prefix "docs/" and name "img"
				// give "docs/img/".
				final String objectKey = prefix + dirName + "/";			   //拼接新建文件夹路径
				if (StringUtils.isNotBlank(dirName)) {
					//用户输入了文件名时才创建文件夹
					SwingWorker<Boolean, Void> createDirWorker = new SwingWorker<Boolean, Void>() {
						// Every failure is caught and passed to the global exception handler, and
						// false is returned so done() shows no success message.
						@Override
						protected Boolean doInBackground() throws Exception {
							try{
								Ks3 client = ServiceFactory.getProperClientByBucketName(bucketName);
								client.makeDir(bucketName, objectKey);
							}catch(Throwable ex){
								GlobalExceptionHandler.getInstance().uncaughtException(Thread.currentThread(), ex);
								return false;
							}
							return true;
						}

						// Runs on the event thread. On success it shows a message and publishes
						// DIRECTORY_CREATED with the bucket and the new key, so listeners can
						// reload the listing.
						@Override
						protected void done() {
							if (isCancelled()) {
								return;
							}
							try {
								Boolean result = get();//此处为文件夹操作后得到的布尔类
								if (result) {         //若文件夹被创建成功，则弹出对话框
									KUiutils.success("在" + bucketName + "下创建文件夹" + objectKey +
											"成功");
									EventPublisher.getInstance().publishEvent(Events.DIRECTORY_CREATED,
											new FileTransferEvent(bucketName, null, objectKey));
								}

							} catch (InterruptedException e1) {
								e1.printStackTrace();
							} catch (ExecutionException e1) {
								e1.printStackTrace();
							}
						}
					};

					createDirWorker.execute();//开始创建文件夹
				}
			}
		});

		add(btnCreateDir);
		layout.setConstraints(btnCreateDir, gbc);
	}

	/**
	 * Shows a link for one selected file: a public URL when the object's ACL allows public
	 * reading, otherwise the private-link dialog.
	 */
	private void buildBtnGetObjectUrl(GridBagLayout layout, GridBagConstraints gbc) {

		btnGetObjectUrl = new TunaSmallButton(AppIcons.LINK_ICON, "获取地址");
		btnGetObjectUrl.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				MainFrame mainFrame = dataHolder.getMainFrame();
				Bucket selectedBucket = mainFrame.getSelectedBucket();

				if (selectedBucket == null) {
					JOptionPane.showMessageDialog(null, "请先选择一个bucket", "Warning",
							JOptionPane.WARNING_MESSAGE);
					return;
				}

				// More than one selected row is rejected first; the list check below then catches
				// an empty selection.
				if(mainFrame.getSelectedFileCount()>1){
					KUiutils.alert("只能获取一个文件的地址");
					return;
				}
				List<FileInfo> fileInfos = mainFrame.getSelectedFiles();
				if (fileInfos.size() == 0) {
					JOptionPane.showMessageDialog(null, "请选择操作对象", "Warning",
							JOptionPane.WARNING_MESSAGE);
					return;
				}
				FileInfo fileInfo = mainFrame.getSelectedFileInfo();
				// Folders, the parent-folder row and the empty placeholder are all refused; only
				// FILE entries can have an address.
				if(fileInfo.getFileType() != FileInfo.FileType.FILE){
					KUiutils.alert("只能选择文件进行获取地址,文件夹是不可以的");
					return;
				}

				String objectKey = fileInfo.getFileName();
				String bucketName = selectedBucket.getName();
				// checkRestoreType returns true for an archived object that is not restored yet,
				// and then no address is produced.
				if (checkRestoreType(bucketName, fileInfo))
					return;

				// 获取objectkey的acl
				Ks3 client = ServiceFactory
						.getProperClientByBucketName(selectedBucket.getName());

				// The ACL is fetched from the server on every click instead of being read from the
				// cached listing text.
				AccessControlPolicy objectAcl = client.getObjectACL(
						selectedBucket.getName(), fileInfo.getFileName());//通过文件ACL判断是否公开属性
				String endPoint = ServiceFactory.getEndPointByBucketName(selectedBucket.getName());

				// Only PublicRead and PublicReadWrite give a direct link; every other canned ACL
				// leads to the private dialog, which gets no key.
				if (objectAcl.getCannedAccessControlList() == CannedAccessControlList.PublicRead
						|| objectAcl.getCannedAccessControlList() == CannedAccessControlList.PublicReadWrite) {

					// 拼出对象的外链地址
					String accessUrl = "http://" + selectedBucket.getName() + "."
							+ endPoint + "/"
							+ HttpUtils.urlEncode(objectKey, true);//得到完整的文件外链地址

					// The public URL uses the bucket as a host name in front of the endpoint,
					// followed by the key after HttpUtils.urlEncode.
					GetPublicObjectUrlDialog getPublicObjectUrlDialog = new GetPublicObjectUrlDialog();  //获取public文件外链
					getPublicObjectUrlDialog.showPanel(accessUrl);   //弹窗
				} else {
					GetPrivateObjectUrlDialog getPrivateObjectUrlDialog = new GetPrivateObjectUrlDialog();  //获取private文件外链
					getPrivateObjectUrlDialog.showPanel();   //弹窗

				}

			}
		});

		add(btnGetObjectUrl);
		layout.setConstraints(btnGetObjectUrl, gbc);
	}

	private void buildBtnSetAcl(GridBagLayout layout, GridBagConstraints gbc) {

		btnSetACL = new TunaSmallButton(AppIcons.SETTING_ICON, "设置ACL");
		btnSetACL.addActionListener(new ActionListener() {

			// Sets a new canned ACL on one selected file, skipping the request when the listed ACL
			// already matches.
			public void actionPerformed(ActionEvent e) {

				MainFrame mainFrame = dataHolder.getMainFrame();

				Bucket selectedBucket = mainFrame.getSelectedBucket();
				if (selectedBucket == null) {
					JOptionPane.showMessageDialog(null, "请先选择一个bucket", "Warning",
							JOptionPane.WARNING_MESSAGE);
					return;
				}
				// The same guards as the address button apply: a bucket is required, exactly one
				// row must be selected, and it must be a FILE.
				if(mainFrame.getSelectedFileCount()>1){
					KUiutils.alert("单次只能设置一个文件ACL");
					return;
				}

				// 选择对象
				List<FileInfo> fileInfos = mainFrame.getSelectedFiles();
				if (fileInfos.size() == 0) {
					JOptionPane.showMessageDialog(null, "请选择操作对象", "Warning",
							JOptionPane.WARNING_MESSAGE);
					return;
				}

				FileInfo fileInfo = mainFrame.getSelectedFileInfo();
				if(fileInfo.getFileType() != FileInfo.FileType.FILE){
					KUiutils.alert("只能选择文件进行ACL设置,文件夹是不可以的");
					return;
				}
				String objectKey = fileInfo.getFileName();

				// 选择目标ACL
				CannedAccessControlList acl = DialogHelper.chooseAcl();
				// A null choice means the ACL dialog was dismissed.
				if (acl == null) {
					return;
				}

				// The cached ACL text is compared with the chosen value's toString(), public-read
				// being listed as "public". When they match, no request is sent.
				String aclText = acl == CannedAccessControlList.PublicRead ? "public" : acl.toString();
				if(fileInfo.getFileACL().equals(aclText)){
					KUiutils.alert("ACL一致");
					return;
				}
				// 设置acl
				PutObjectACLRequest request = new PutObjectACLRequest(
						selectedBucket.getName(), objectKey);
				request.setCannedAcl(acl);

				// The request is sent inside the click handler. The table is then refreshed so the
				// listed ACL, which the match check above reads, shows the new value.
				Ks3 client = ServiceFactory
						.getProperClientByBucketName(selectedBucket.getName());
				client.putObjectACL(request);
				dataHolder.getMainFrame().refreshFileExplorerTable();
			}
		});

		add(btnSetACL);
		layout.setConstraints(btnSetACL, gbc);
	}

	/**
	 * Polls one archived object with HEAD until its restore finishes, then marks it restored in
	 * the shared cache and refreshes the table.
	 */
	private class RestoreTypePoller implements Runnable {
		private String bucketName;          //传递过来的bucket
		private String objectKey;          //传递过来的objectKey

		public RestoreTypePoller(String bucketName, String objectKey) {
			this.bucketName = bucketName;
			this.objectKey = objectKey;
		}

		/**
		 * The loop ends only when the restore header reports completion; an exception thrown by
		 * headObject also ends run().
		 */
		@Override
		public void run() {
			// 轮询objectkey的解冻状态，直到解冻完成

			Ks3 client = ServiceFactory
					.getProperClientByBucketName(bucketName);

			HeadObjectRequest request = new HeadObjectRequest(bucketName, objectKey);
			while (true) {
				try {                  //把本循环线程睡一阵子去
					// Sleeping comes first, so the first HEAD is sent 2 seconds after submission;
					// an interrupt is only printed and polling goes on.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				HeadObjectResult result = client.headObject(request);
				result.getObjectMetadata();
				HttpResponse originResponse = result.getOriginResponse();
				// Only the first x-kss-restore value is read; a missing header or an
				// ongoing-request="true" value keeps the loop going.
				Header[] headers = originResponse.getHeaders("x-kss-restore"); //得到头文件
				if (headers.length != 0 && headers[0].getValue().startsWith("ongoing-request=\"false\"")) {
					// The cache key is bucket name + object key with no separator, the same form
					// every other cache access in this class uses.
					FileListDataModel.restoreTypeCache.put(bucketName + objectKey, true);//把解冻好的文件名存到缓存列表中
					dataHolder.getMainFrame().refreshFileExplorerTable();  //刷新
					break;
				}


			}

		}
	}

	private void buildBtnRestore(GridBagLayout layout, GridBagConstraints gbc) {

		btnRestore = new TunaSmallButton(AppIcons.RESTORE_ICON, "解冻");
		btnRestore.addActionListener(new ActionListener() {

			// Starts or reports the restore of one archived file, using the cache first and the
			// server's x-kss-restore header when there is no cache entry.
			public void actionPerformed(ActionEvent e) {

				MainFrame mainFrame = dataHolder.getMainFrame();

				Bucket selectedBucket = mainFrame.getSelectedBucket();
				if (selectedBucket == null) {
					JOptionPane.showMessageDialog(null, "请先选择一个bucket", "Warning",
							JOptionPane.WARNING_MESSAGE);
					return;
				}
				if(mainFrame.getSelectedFileCount()>1){
					KUiutils.alert("单次只能解冻一个归档文件");
					return;
				}

				// 选择对象
				List<FileInfo> fileInfos = mainFrame.getSelectedFiles();
				if (fileInfos.size() == 0) {                                                //判断是否选择解冻对象
					JOptionPane.showMessageDialog(null, "请选择操作对象", "Warning",
							JOptionPane.WARNING_MESSAGE);
					return;
				}

				FileInfo fileInfo = mainFrame.getSelectedFileInfo();            //获取选中的文件
				if(fileInfo.getFileType() != FileInfo.FileType.FILE){
					KUiutils.alert("文件夹不可以解冻");                       //判断是否为文件夹
					return;
				}
				String objectKey = fileInfo.getFileName();
				String fileStoreClass = fileInfo.getFileStoreClass();           //获取文件的storeClass类型
                // Only a store class of exactly "ARCHIVE" can be restored; anything else is
                // refused here.
                if (!fileStoreClass.equals("ARCHIVE")){            //通过storeClass来判断是否为归档文件
                    KUiutils.alert("非归档文件不可以解冻");
                    return;
                }

				// A cache entry means this object's restore state is already known, so no HEAD
				// request is needed.
				boolean restoreTypeFlag = FileListDataModel.restoreTypeCache.containsKey(selectedBucket.getName() + objectKey); //restore类型的缓存
				if (!restoreTypeFlag) {                                                                    //判断是否有缓存了
					// Three cases follow from the first header value: ongoing-request="false"
					// caches true and reports restored; ongoing-request="true" caches false and
					// reports in progress without starting a poller; a missing header or any other
					// value sends restoreObject and starts a poller.
					Ks3 client = ServiceFactory
							.getProperClientByBucketName(selectedBucket.getName());
					HeadObjectRequest request = new HeadObjectRequest(selectedBucket.getName(), fileInfo.getFileName());
					HeadObjectResult result = client.headObject(request);
					result.getObjectMetadata();
					HttpResponse originResponse = result.getOriginResponse();
					Header[] headers = originResponse.getHeaders("x-kss-restore");//获取恢复操作的头文件，取第一个值
					if (headers.length != 0 && headers[0].getValue().startsWith("ongoing-request=\"false\"")) {
						FileListDataModel.restoreTypeCache.put(selectedBucket.getName() + fileInfo.getFileName(), true);
						KUiutils.alert("已解冻，可以下载该文件");
						dataHolder.getMainFrame().refreshFileExplorerTable();
						return;
					} else if (headers.length != 0 && headers[0].getValue().startsWith("ongoing-request=\"true\"")) {
						FileListDataModel.restoreTypeCache.put(selectedBucket.getName() + fileInfo.getFileName(), false);
						KUiutils.alert("正在解冻中，1~10分钟内即可解冻完毕");
						dataHolder.getMainFrame().refreshFileExplorerTable();
						return;
					} else {
						KUiutils.alert("开始解冻该文件，1~10分钟内即可解冻完毕");
						client.restoreObject(selectedBucket.getName(), objectKey);
						// The false cache entry is written right after submission, while the
						// poller's first check comes at least 2 seconds later.
						getRestoreTypePool.submit(new RestoreTypePoller(selectedBucket.getName(), objectKey));
						FileListDataModel.restoreTypeCache.put(selectedBucket.getName() + objectKey, false);
					}

				} else {                                                //缓存中的文件已在恢复中
					// Cached false only repeats the in-progress notice; cached true reports the
					// file ready and writes true again.
					Boolean restoredFlag = FileListDataModel.restoreTypeCache.get(selectedBucket.getName() + objectKey);
					if (restoredFlag == false) {
						KUiutils.alert("正在解冻中，1~10分钟内即可解冻完毕");
						dataHolder.getMainFrame().refreshFileExplorerTable();
						return;
					} else if (restoredFlag == true) {
						KUiutils.alert("已解冻，可以下载该文件");
						FileListDataModel.restoreTypeCache.put(selectedBucket.getName() + objectKey, true);
					}
				}
				// Reached after a new restore is started or after a cached true, so the table
				// shows the new state.
				dataHolder.getMainFrame().refreshFileExplorerTable();
			}

		});

		add(btnRestore);
		layout.setConstraints(btnRestore, gbc);
	}


    /**
     * 删除按钮的控件
     * @param layout
     * @param gbc
     */
	private void buildBtnDelete(GridBagLayout layout, GridBagConstraints gbc) {

		// Deletes the selected files and folders in a SwingWorker, showing progress and a summary
		// in the shared delete dialog.
		btnDeleteObject = new TunaSmallButton(AppIcons.REMOVE_OBJECT_ICON, "删除");
		btnDeleteObject.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				MainFrame mainFrame = dataHolder.getMainFrame();
				final Bucket selectedBucket = mainFrame.getSelectedBucket();
				if (selectedBucket == null) {
					KUiutils.alert("请先选择一个bucket");
					return;
				}
				// An empty selection is refused. A single selection is refused when it is the
				// parent-folder row or the empty placeholder; with several rows, such entries are
				// passed over by the worker because only FILE and DIRECTORY are acted on.
				if(mainFrame.getSelectedFileCount()==0){
					KUiutils.alert("请选择需要删除的文件");
					return;
				}
				if(mainFrame.getSelectedFileCount()==1){
					FileInfo fileInfo = mainFrame.getSelectedFileInfo();
					if(fileInfo.getFileType() == FileInfo.FileType.RETURN_PARENT
							|| fileInfo.getFileType() == FileInfo.FileType.EMPTY){
						KUiutils.alert("请选择文件或者文件夹进行删除");
						return;
					}
				}

				if (!KUiutils.confirm("该操作无法撤销,确定执行吗？", "确认删除")) {
					return;
				}

				// 创建worker并执行, 准备好要删除的对象
				final String bucketName = selectedBucket.getName();
				// The worker publishes strings to the dialog while it runs and returns the four
				// result lists in a map.
				SwingWorker<Map<String, List<String>>, String> deleteObjectWorker =
						new SwingWorker<Map<String, List<String>>, String>() {
                    @Override
                    protected Map<String, List<String>> doInBackground() throws Exception {
						//用于保存删除文件的列表，包括文件夹和文件
						Map<String, List<String>> backMap = new HashMap<>();
						// These four lists are shared with the listener below and with the summary
						// text, so they are created before the listener is registered.
						final List<String> fileSuccessList = new ArrayList<>();
						final List<String> dirSuccessList = new ArrayList<>();
						final List<String> fileFailList = new ArrayList<>();
						final List<String> dirFailList = new ArrayList<>();
						backMap.put("fileSuccessList", fileSuccessList);
						backMap.put("dirSuccessList", dirSuccessList);
						backMap.put("fileFailList", fileFailList);
						backMap.put("dirFailList", dirFailList);


                        MainFrame mainFrame = dataHolder.getMainFrame();
						//删除文件时，每个文件的信息分别记录
						List<FileInfo> fileInfoList = mainFrame.getSelectedFiles();
						final Set<String> exceptionSet = new HashSet<>();

						// 对于线程更新ui的监听器
						EventPublisher eventManager = EventPublisher.getInstance();
						// A new listener is registered on every delete run and removed when the run
						// ends. Its results go into this run's lists and into the progress dialog.
						EventListener deletedListener = new EventListener(){
                            // Each delete event is put on the file success or failure list by its
                            // state, and a line with "[OK]" or "[FALSE]" and the key is appended
                            // to the dialog.
                            @Override
                            public void handlerEvent(Events event, Object source) {
								FileTransferEvent eventSource = (FileTransferEvent)source;
								//在当前对话框中，显示删除的是哪个文件，以及删除状态
								if (eventSource.isFileState()){
									fileSuccessList.add(eventSource.getObjectKey());
								}else{
									fileFailList.add(eventSource.getObjectKey());
								}
								String flagStr = eventSource.isFileState() ? "OK" : "FALSE";
								delFileDialog.changeMultiLineString(org.apache.commons.lang3.StringUtils
												.join(new String[]{"删除文件 " + "[" + flagStr + "] : ", eventSource.getObjectKey()})
								);
                            }
                        };
						// The listener stays registered for the whole loop, so events raised
						// during deleteFile or deleteDir calls of this run reach this run's lists.
						eventManager.addListener(Events.TOAST_OBJECT_DELETED, deletedListener);

						try{
							//逐个删除选中的文件和文件夹
							if(CollectionUtils.isNotEmpty(fileInfoList)) {
								for (FileInfo fileInfo : fileInfoList) {
                                    // 线程中断, 跳过后续的要删除对象
                                    if (this.isCancelled()) {
                                        // Cancelling from the dialog is seen only between items;
                                        // an item already being deleted is finished first.
                                        break;
                                    }
                                    // A null entry is logged and ends the loop, so the remaining
                                    // selected items are not deleted.
                                    if (fileInfo == null) {
                                        log.error("deleteObjectWorker,fileInfo is null");
                                        break;
                                    }
                                    log.info("deleteObjectWorker,fileInfo:"+fileInfo.getFileName()+","+fileInfo.getFileType());
                                    if(fileInfo.getFileType() == FileInfo.FileType.FILE) {
										try{
											this.publish(new String[]{"开始删除文件:", fileInfo.getFileName()});
											KS3Service.deleteFile(bucketName, fileInfo.getFileName());
											// The restore cache entry is removed with the object,
											// so a later object with the same key starts with no
											// cached restore state.
											FileListDataModel.restoreTypeCache.remove(bucketName+fileInfo.getFileName());
											fileSuccessList.add(fileInfo.getFileName());
										}catch (Throwable ex){
											exceptionSet.add(ex.toString());
											log.error("error", ex);
											fileFailList.add(fileInfo.getFileName());
										}
									}else if(fileInfo.getFileType() == FileInfo.FileType.DIRECTORY){
										try{
											this.publish(new String[]{"开始删除目录:", fileInfo.getFileName()});
											// The worker itself is passed along with the directory
											// key.
											KS3Service.deleteDir(bucketName, fileInfo.getFileName(), this);
											dirSuccessList.add(fileInfo.getFileName());
										}catch (Throwable ex){
											exceptionSet.add(ex.toString());
											log.error("error", ex);
											dirFailList.add(fileInfo.getFileName());
										}
									}
								}

								// Summary counts. For example, two files where the first delete
								// succeeds and the second throws, with no delete events, give a
								// total of 2, 1 deleted and 1 failed. The deleted count covers
								// only the file success list.
								StringBuilder sbd = new StringBuilder();
								sbd.append("<html>")
										.append("选项共:").append(fileInfoList.size()).append("个").append("\r\n<br>")
										.append("文件已删除:").append(fileSuccessList.size()).append("个").append("\r\n<br>")
										.append("删除失败项:").append(fileFailList.size() + dirFailList.size()).append("个")
										.append("</html>");
								// Sent as one chunk; process() joins the chunks and replaces the
								// dialog text with the summary.
								this.publish(new String[]{sbd.toString()});
							}
						}catch(Throwable ex){
							log.error("error", ex);
						}
						// Reached even after a failure, because the loop's try catches every
						// Throwable, so the listener never outlives its run.
						eventManager.removeListener(Events.TOAST_OBJECT_DELETED, deletedListener);

						// One OBJECT_DELETED event is published if anything succeeded, carrying
						// the first selected item's name as the key.
						if(CollectionUtils.isNotEmpty(fileSuccessList) || CollectionUtils.isNotEmpty(dirSuccessList)){
							// 删除成功, 发布删除对象事件
							EventPublisher.getInstance().publishEvent(Events.OBJECT_DELETED,
									new FileTransferEvent(selectedBucket.getName(), null, fileInfoList.get(0).getFileName()));
						}
						return backMap;
                    }

                    // Runs on the event thread with the batch published since the last call. The
                    // two-part arrays become one line, such as "开始删除文件:" followed by the key.
                    @Override
                    protected void process(List<String> chunks) {
						if(CollectionUtils.isNotEmpty(chunks)){
							delFileDialog.changeString(org.apache.commons.lang3.StringUtils.join(chunks, ""));
						}
                    }

                    // Ends the dialog with a message that depends on whether the run was
                    // cancelled.
                    @Override
                    protected void done() {
                        if (isCancelled()) {
							delFileDialog.taskEnd("用户已取消！点击关闭对话框");
                            return;
                        }
						delFileDialog.taskEnd("删除已完成！点击关闭对话框");
                    }
                };

				// Raw cast so the typed worker fits setWorker. The worker starts before the dialog
				// opens, so the dialog can already receive updates.
				delFileDialog.setWorker((SwingWorker) deleteObjectWorker);
				deleteObjectWorker.execute(); //执行删除操作
				delFileDialog.showDialog(); //弹出对话框
			}
		});

		add(btnDeleteObject);
		layout.setConstraints(btnDeleteObject, gbc);
	}

	private void buildBtnDownload(GridBagLayout layout, GridBagConstraints gbc) {

		// Queues downloads in three ways: a key typed by the user when nothing is selected, one
		// selected file through a save dialog, or several items or a folder into a chosen local
		// directory.
		btnDownload = new TunaSmallButton(AppIcons.DOWNLOAD_OBJECT_ICON, "下载");
		btnDownload.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				MainFrame mainFrame = dataHolder.getMainFrame();
				if (mainFrame.getSelectedBucket() == null) {
					KUiutils.alert("请选中需要下载的文件");
					return;
				}
				final String bucketName = mainFrame.getSelectedBucket().getName();
				// With nothing selected the user types a key. Cancel (null) stops here, while any
				// other input, even an empty one, goes on to the existence check.
				if (mainFrame.getSelectedFileCount() < 1) {
					final String objectKey = JOptionPane.showInputDialog("请输入您要下载的文件路径");
					if (objectKey == null) {
						return;
					}

					SwingWorker<Void, Void> addFileWorker = new SwingWorker<Void, Void>() {
						@Override
						protected Void doInBackground() throws Exception {
							Ks3 client = ServiceFactory.getProperClientByBucketName(bucketName);
							// The existence check runs off the event thread; saveFile and the
							// warning then run on it through invokeLater.
							final boolean exists = client.objectExists(bucketName, objectKey);
							// the dialogs open on the UI thread
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									if (exists) {
										saveFile(bucketName, objectKey);
									} else {
										JOptionPane.showMessageDialog(null,
												"输入的文件名在该bucket中不存在, 无法添加到下载队列");
									}
								}
							});
							return null;
						}
					};
					addFileWorker.execute();
					return;
				}

				// A single parent-folder row or empty placeholder is refused, and an unrestored
				// archived file is stopped by checkRestoreType. A single FILE goes to saveFile,
				// while a single DIRECTORY falls through to the folder chooser below.
				if (mainFrame.getSelectedFileCount() == 1) {
					FileInfo fileInfo = mainFrame.getSelectedFileInfo();
					if (fileInfo.getFileType() == FileInfo.FileType.RETURN_PARENT
							|| fileInfo.getFileType() == FileInfo.FileType.EMPTY) {
						KUiutils.alert("只能下载文件或文件夹");
						return;
					}
					if (checkRestoreType(bucketName, fileInfo))
						return;
					if (fileInfo.getFileType() == FileInfo.FileType.FILE) {
						saveFile(bucketName, fileInfo.getFileName());
						return;
					}
				}

				// Reached for a folder or several selected items. Every job is written under the
				// chosen directory.
				JFileChooser saveFileChooser = new JFileChooser();
				saveFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int index = saveFileChooser.showDialog(null, "保存文件");
				if (index == JFileChooser.APPROVE_OPTION) {
					final File directory = saveFileChooser.getSelectedFile();
					// The prefix is read on the event thread before the worker starts and is used
					// to turn folder object keys into relative paths.
					final String prefix = dataHolder.getFileListDataModel().getPrefix();
					SwingWorker<Void, Void> addFileWorker = new SwingWorker<Void, Void>() {
						@Override
						protected Void doInBackground() throws Exception {
							String absolutePath = directory.getAbsolutePath();
							// A trailing separator is ensured so the relative paths below can
							// simply be appended.
							if (!absolutePath.endsWith(File.separator)) {
								absolutePath += File.separator;
							}
							// The selection is read again when the worker runs, not when the
							// directory was chosen.
							List<FileInfo> fileInfoList = mainFrame.getSelectedFiles();
							for (FileInfo fileInfo : fileInfoList) {
								if (fileInfo.getFileType() != FileInfo.FileType.FILE) {
									if (fileInfo.getFileType() == FileInfo.FileType.DIRECTORY) {
										// All objects under the folder key are listed, and each
										// one becomes its own download job.
										List<Ks3ObjectSummary> summaries = KS3Service.listAllObject(bucketName, fileInfo.getFileName());
										for (Ks3ObjectSummary summary : summaries) {
											// Manager state is checked for each listed object:
											// PAUSED holds it until the queue resumes, CANCELED
											// stops queuing the rest of this directory, but the
											// outer loop still goes on to the next selected item.
											while (DownLoadJobManager.managerState == JobState.PAUSED) {
												Thread.sleep(500);
											}
											if (DownLoadJobManager.managerState == JobState.CANCELED) {
												break;
											}
											// The leading prefix is stripped from the key and "/"
											// becomes the local separator. For example, prefix
											// "a/" and key "a/b/a/c.txt" give "b/a/c.txt", which is
											// "b\a\c.txt" on Windows. The result is appended to
											// absolutePath, so it must stay relative.
											String relativePath = StringUtils.replaceStart(summary.getKey(), prefix).replace("/", File.separator);
											// Any object whose local path would leave the chosen
											// directory is logged and skipped instead of queued.
											if (!isInsideDirectory(directory, absolutePath + relativePath)) {
												log.error("skip object outside download directory:" + summary.getKey());
												continue;
											}
											FileTransferJob fileDownLoadJob = new FileTransferJob(bucketName, summary.getKey(), absolutePath + relativePath);
											DataManager.downLoadJobManager.addJob(fileDownLoadJob);
										}
									}
									// Entries that are neither FILE nor DIRECTORY, such as the
									// parent row, queue nothing.
									continue;
								}

								// An archived file that is not restored yet (no cache entry, or
								// still restoring) stops the whole loop, so selected items after it
								// are not queued.
								if("ARCHIVE".equals(fileInfo.getFileStoreClass()) && !Boolean.TRUE.equals(FileListDataModel.restoreTypeCache.get(bucketName
										+ fileInfo.getFileName()))){
									KUiutils.alert("该文件夹下有文件未解冻");
									break;
								}
								// A plain file's key is appended as it is, and the same
								// containment check applies before it is queued.
								if (!isInsideDirectory(directory, absolutePath + fileInfo.getFileName())) {
									log.error("skip object outside download directory:" + fileInfo.getFileName());
									continue;
								}
								FileTransferJob fileDownLoadJob = new FileTransferJob(bucketName,
										fileInfo.getFileName(), absolutePath + fileInfo.getFileName());
								DataManager.downLoadJobManager.addJob(fileDownLoadJob);
							}
							return null;
						}
					};
					addFileWorker.execute();
				}
			}
		});

		add(btnDownload);
		layout.setConstraints(btnDownload, gbc);
	}

	/**
	 * Normalising both paths removes "." and ".." before comparing. For example, base /home/u/dl
	 * with target /home/u/dl/../etc/f resolves to /home/u/etc/f and is rejected. Path.startsWith
	 * compares whole name parts, so /home/u/dl2 is not inside /home/u/dl. A target equal to the
	 * base, as from an empty relative path, is rejected too.
	 */
	private static boolean isInsideDirectory(File directory, String targetPath) {
		Path base = directory.toPath().toAbsolutePath().normalize();
		Path target = Paths.get(targetPath).toAbsolutePath().normalize();
		return target.startsWith(base) && !target.equals(base);
	}

	/**
	 * Returns true when the caller must stop because an archived file is not restored yet.
	 * Non-archived files and non-FILE entries return false straight away.
	 */
	private boolean checkRestoreType(String bucketName, FileInfo fileInfo) {
		if ("ARCHIVE".equals(fileInfo.getFileStoreClass()) && fileInfo.getFileType() == FileInfo.FileType.FILE) {       //判断是否为归档文件
			boolean restoreFlag = FileListDataModel.restoreTypeCache.containsKey(bucketName
					+ fileInfo.getFileName());
			// Without a cache entry the server is asked. "false" in the header caches true and
			// allows the action; "true" caches false, starts a poller, alerts and blocks; no
			// header alerts and blocks. Any other header value falls through and allows the
			// action.
			if (!restoreFlag) {
				Ks3 client = ServiceFactory.getProperClientByBucketName(bucketName);
				HeadObjectRequest request = new HeadObjectRequest(bucketName, fileInfo.getFileName());
				HeadObjectResult result = client.headObject(request);
				result.getObjectMetadata();
				HttpResponse originResponse = result.getOriginResponse();        //获取文件头
				Header[] headers = originResponse.getHeaders("x-kss-restore");
				if (headers.length != 0 && headers[0].getValue().startsWith("ongoing-request=\"false\"")) {      //检查文件是否已解冻
					FileListDataModel.restoreTypeCache.put(bucketName + fileInfo.getFileName(), true);//没有存在列表，把文件存到缓存列表
					dataHolder.getMainFrame().refreshFileExplorerTable();
				} else if (headers.length != 0 && headers[0].getValue().startsWith("ongoing-request=\"true\"")) {    //检查文件是否在解冻中
					FileListDataModel.restoreTypeCache.put(bucketName + fileInfo.getFileName(), false);
					dataHolder.getMainFrame().refreshFileExplorerTable();
					getRestoreTypePool.submit(new RestoreTypePoller(bucketName, fileInfo.getFileName()));//提交一个新的线程，去获取本文件是否在解冻
					KUiutils.alert("正在解冻中，1~10分钟内即可解冻完毕");
					return true;
				} else if (headers.length == 0) {         //判断是否存在解冻文件
					KUiutils.alert("该文件未解冻");
					return true;
				}
			} else {
				// With a cache entry, false blocks and true allows, so no request is sent.
				Boolean restoredFlag = FileListDataModel.restoreTypeCache.get(bucketName
						+ fileInfo.getFileName());
				if (restoredFlag == false) {
					KUiutils.alert("正在解冻中，1~10分钟内即可解冻完毕");
					dataHolder.getMainFrame().refreshFileExplorerTable();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Asks where to save one object, confirms and deletes an existing local file, then queues a
	 * single download job.
	 */
	public void saveFile(String bucketName, String objectKey) {
		JFileChooser saveFileChooser = new JFileChooser();
		saveFileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
		// The object key is offered as the default file name.
		saveFileChooser.setSelectedFile(new File(objectKey));
		int index = saveFileChooser.showDialog(null, "保存文件");
		if (index == JFileChooser.APPROVE_OPTION) {
			File f = saveFileChooser.getSelectedFile();
			String fileName = saveFileChooser.getName(f);
			// The target path is built from the chooser's current directory and the name it
			// reports for the selected file.
			String saveFilePath =  saveFileChooser.getCurrentDirectory().getAbsolutePath() +
					File.separator + fileName;
			File checkFile = new File(saveFilePath);
			if(checkFile.exists()){
				int confirmResult = JOptionPane.showConfirmDialog(null, "文件已存在,确认覆盖吗?", "文件保存提示", JOptionPane.OK_CANCEL_OPTION);
				if(confirmResult != JOptionPane.OK_OPTION){
					return;
				}
				// If the old file cannot be deleted, the error is logged and no job is queued.
				boolean bool = checkFile.delete();
				log.info("delete old file:" + bool);
				if(!bool) {
					log.error("delete old file error");
					return;
				}
			}
			FileTransferJob fileDownLoadJob = new FileTransferJob(bucketName, objectKey, saveFilePath);
			DataManager.downLoadJobManager.addJob(fileDownLoadJob);
		}
	}

	/**
	 * An empty label that takes all extra width, which keeps the buttons packed to the left.
	 */
	private void buildEmptyLabel(GridBagLayout layout, GridBagConstraints gbc) {

		emptyLabel = new JLabel();
		add(emptyLabel);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		layout.setConstraints(emptyLabel, gbc);

	}

}

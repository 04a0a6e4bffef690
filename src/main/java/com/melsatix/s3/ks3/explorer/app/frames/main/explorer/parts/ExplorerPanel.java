/*
 * Shows the current bucket's object listing in a scrollable table that fills the panel, fetches
 * the next page when the user scrolls near the bottom, and queues files dropped onto it for
 * upload. Rows come from the shared file list data model in DataHolder, and every selection change
 * is broadcast as a FILE_SELECTION_CHANGED event. Both paging and uploads read the model's current
 * prefix, so they follow whatever folder the listing shows. The drop target is attached to the
 * scroll pane, so buildFileDisplayTable must run before supportDragAndDrop, as the constructor
 * does.
 */
package com.melsatix.s3.ks3.explorer.app.frames.main.explorer.parts;

import com.melsatix.s3.ks3.explorer.app.components.DataHolder;
import com.melsatix.s3.ks3.explorer.app.components.DataManager;
import com.melsatix.s3.ks3.explorer.app.frames.DialogHelper;
import com.melsatix.s3.ks3.explorer.app.frames.main.MainFrame;
import com.melsatix.s3.ks3.explorer.app.frames.main.explorer.compent.FileDisplayTable;
import com.melsatix.s3.ks3.explorer.app.handler.GlobalExceptionHandler;
import com.melsatix.s3.ks3.explorer.compent.Constants;
import com.melsatix.s3.ks3.explorer.compent.KUiutils;
import com.melsatix.s3.ks3.explorer.services.OverwriteRule;
import com.melsatix.s3.ks3.explorer.services.event.EventPublisher;
import com.melsatix.s3.ks3.explorer.services.event.Events;
import com.melsatix.s3.ks3.explorer.services.job.UploadJobManager;
import com.ksyun.ks3.dto.Bucket;
import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.service.common.StorageClass;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ExplorerPanel extends JPanel {

	private FileDisplayTable fileDisplayTable;
	private JScrollPane fileListingScrollPane;
	/**
	 * Shared singleton. The model, main frame and selected bucket are read through it at each
	 * event rather than cached, so listeners always see the current state.
	 */
	private DataHolder dataHolder = DataHolder.getInstance();

	public ExplorerPanel() {
		GridBagLayout layout = new GridBagLayout();
		this.setLayout(layout);
		this.setOpaque(false);

		final GridBagConstraints gbc = KUiutils.newGridBagConstraints();

		this.buildFileDisplayTable(layout, gbc);
		supportDragAndDrop();
	}

	private void buildFileDisplayTable(GridBagLayout layout, GridBagConstraints gbc) {
		fileDisplayTable =
				new FileDisplayTable(dataHolder.getFileListDataModel());
		fileDisplayTable.getSelectionModel()
				.addListSelectionListener(new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent e) {
						// The event carries no payload, so it only signals that the selection
						// moved.
						EventPublisher.getInstance().publishEvent(Events.FILE_SELECTION_CHANGED, null);
					}
				});
		fileListingScrollPane = new JScrollPane(fileDisplayTable);
		fileListingScrollPane.getViewport().setBackground(Color.WHITE);

		// Scrolling the vertical bar drives paging: each adjustment checks whether the view has
		// reached the end of the loaded rows.
		final JScrollBar sBar = fileListingScrollPane.getVerticalScrollBar();
		sBar.addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				// Near-bottom test using the bar's pixel height: with height 400 and maximum 1000,
				// loading starts once the value reaches 590.
				if (sBar.getHeight() + sBar.getValue() >= sBar.getMaximum() - 10) {
					if (dataHolder.getFileListDataModel().getObjectListing() != null) {
						// Only a truncated listing has more objects. Its next marker, together
						// with the model's prefix, continues the same listing.
						if (dataHolder.getFileListDataModel().getObjectListing().isTruncated()) {
							Bucket selectedBucket = dataHolder.getMainFrame().getSelectedBucket();
							DataManager.loadFiles(selectedBucket,
									dataHolder.getFileListDataModel().getPrefix(),
									dataHolder.getFileListDataModel().getObjectListing().getNextMarker(),
									true);
						}
					}
				}
			}
		});

		this.add(fileListingScrollPane);

		// Fill BOTH with weights of 1 lets the scroll pane take all the panel's space in both
		// directions.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;

		layout.setConstraints(fileListingScrollPane, gbc);

	}

	public void supportDragAndDrop(){
		DropTargetAdapter dropTargetAdapter = new DropTargetAdapter() {
			@Override
			public void drop(DropTargetDropEvent dtde) {
				try {
					Transferable tf = dtde.getTransferable();
					// Only native file lists are handled. Any other drag is rejected without
					// opening the dialogs.
					if (tf.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
						MainFrame mainFrame = dataHolder.getMainFrame();
						Bucket selectedBucket = mainFrame.getSelectedBucket();
						// The drop is accepted as a copy, the same action the DropTarget was
						// registered with.
						dtde.acceptDrop(DnDConstants.ACTION_COPY);

						//选择acl
						Map<String, Object> result = DialogHelper.chooseAclAndStoreClass();

						CannedAccessControlList acl = (CannedAccessControlList)result.get(Constants.ACL_KEY);
						StorageClass storageClass = (StorageClass)result.get(Constants.STORE_CLASS_KEY);
						// Without an ACL from the dialog the drop stops here, and nothing is
						// queued.
						if(acl == null) return;
						List fileList = (List) tf.getTransferData(DataFlavor.javaFileListFlavor);
						Iterator itor = fileList.iterator();
						// The dropped files are copied into an array for the overwrite-rule
						// dialog, which needs the full set at once.
						Object[] objArray= fileList.toArray();
						File[] files = new File[objArray.length];
						int tempIndex = 0;
						for(Object obj:objArray){
							files[tempIndex++] = (File)obj;
						}
						OverwriteRule overwriteRule = DialogHelper.chooseOverWriteRule(selectedBucket.getName(),files);
						// A null rule ends the drop before any file is queued.
						if(overwriteRule == null) return;
						while (itor.hasNext()) {
							File f = (File) itor.next();
							// Each file is queued under the folder prefix that the listing
							// currently shows.
							String prefix = dataHolder.getFileListDataModel().getPrefix();

                            UploadJobManager.addFileToJob(prefix,f,selectedBucket.getName(), acl, overwriteRule, storageClass);
						}
						dtde.dropComplete(true);
					} else {
						dtde.rejectDrop();
					}

				}catch(Exception ex) {
					// Any failure during the drop is passed to the global handler. This includes
					// bad casts, transfer errors and dialog errors.
					GlobalExceptionHandler.getInstance().uncaughtException(Thread.currentThread(), ex);
				}
			}
		};

		// The DropTarget constructor registers itself on the scroll pane, so no reference needs to
		// be kept.
		new DropTarget(fileListingScrollPane, DnDConstants.ACTION_COPY, dropTargetAdapter);

	}



	public FileDisplayTable getFileDisplayTable() {
		return fileDisplayTable;
	}

	public JScrollPane getFileListingScrollPane() {
		return fileListingScrollPane;
	}

}

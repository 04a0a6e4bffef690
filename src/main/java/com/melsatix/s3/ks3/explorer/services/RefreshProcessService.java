/*
 * Repaints the progress cells of the upload and download transfer tables on a timer. start() has a
 * single-thread scheduler run RefreshWorker, which queues updateUi on the Swing event thread.
 * updateUi notifies columns 2 to 4 of each row in both job lists. shutDown stops later runs.
 */
package com.melsatix.s3.ks3.explorer.services;

import com.melsatix.s3.ks3.explorer.app.components.data.FileTransferDataModel;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefreshProcessService {
	private Logger logger = LoggerFactory.getLogger(RefreshProcessService.class);
	ScheduledExecutorService refreshExecutor;
	private FileTransferDataModel uploadTable;
	private FileTransferDataModel downloadTable;

	public RefreshProcessService(FileTransferDataModel uploadTable, FileTransferDataModel downloadTable) {
		this.uploadTable = uploadTable;
		this.downloadTable = downloadTable;
		// Each run only posts a task to the event thread, so one scheduler thread is enough.
		this.refreshExecutor = Executors.newScheduledThreadPool(1);
	}

	public void start(){
		// The first run comes after 10 ms, then one run every 2000 ms. Each run hands the
		// refresh to the Swing event thread.
		refreshExecutor.scheduleAtFixedRate(new RefreshWorker(), 10, 2000, TimeUnit.MILLISECONDS);
	}



	public void updateUi(){
		// The row count is read on each run, so rows added since the last tick are included.
		for (int i = 0; i < uploadTable.getJobList().size(); i++) {
			uploadTable.fireTableCellUpdated(i, 2);
			uploadTable.fireTableCellUpdated(i, 3);
			uploadTable.fireTableCellUpdated(i, 4);
		}
		for (int i = 0; i < downloadTable.getJobList().size(); i++) {
			downloadTable.fireTableCellUpdated(i, 2);
			downloadTable.fireTableCellUpdated(i, 3);
			downloadTable.fireTableCellUpdated(i, 4);

		}
	}

	public void shutDown(){
		if(refreshExecutor!=null){
			// Periodic runs stop after shutdown; a task already posted to the event thread still
			// completes.
			refreshExecutor.shutdown();
		}

	}

	class RefreshWorker implements Runnable {

		@Override
		public void run() {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					updateUi();
				}
			});
		}
	}

}

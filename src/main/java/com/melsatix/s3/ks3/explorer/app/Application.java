/*
 * Starts the desktop program: it installs the process-wide exception handler, loads the upload and
 * download queue models, and starts the service that refreshes those models in the background. It
 * then opens the security-code login when a code is stored, and the account login otherwise.
 */
package com.melsatix.s3.ks3.explorer.app;

import com.melsatix.s3.ks3.explorer.app.components.DataHolder;
import com.melsatix.s3.ks3.explorer.app.components.DataManager;
import com.melsatix.s3.ks3.explorer.app.frames.LoginBySecurityCodeFrame;
import com.melsatix.s3.ks3.explorer.app.frames.LoginFrame;
import com.melsatix.s3.ks3.explorer.app.handler.GlobalExceptionHandler;
import com.melsatix.s3.ks3.explorer.services.RefreshProcessService;
import com.melsatix.s3.ks3.explorer.services.ServiceFactory;

import javax.swing.SwingUtilities;

/**
 * 程序入口
 */
public class Application {

	public static void main(String[] args) {
		Thread.setDefaultUncaughtExceptionHandler(GlobalExceptionHandler.getInstance());

		// DataManager puts the two queue models into DataHolder when it loads.
		DataManager.refreshQueueTable();
		DataHolder dataHolder = DataHolder.getInstance();
		ServiceFactory.refreshProcessService = new RefreshProcessService(dataHolder.getUploadQueueDataModel(),
				dataHolder.getDownLoadQueueDataModel());
		ServiceFactory.refreshProcessService.start();

		// The frame is built and shown on the Swing event dispatch thread, where Swing components
		// must be created.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (ServiceFactory.getPreferenceService().existSecurityCode()) {
					new LoginBySecurityCodeFrame().setVisible(true);
				} else {
					new LoginFrame().setVisible(true);
				}
			}
		});
	}
}

/*
 * Main application window: fixed at 520x580, titled from SettingService, centred on screen, and
 * exiting the JVM when closed.
 */
package com.melsatix.s3.ks3.explorer.compent;

import com.melsatix.s3.ks3.explorer.services.SettingService;

import java.awt.Dimension;

import javax.swing.JFrame;

public class KFrame extends JFrame {

	private int defaultWidth = 520;
	private int defaultHeight = 580;

	public KFrame() {
		String applicationName = SettingService.getApplicationName();
		this.setTitle(applicationName);
		this.setIconImage(KUiutils.getLogo());
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.setSize(new Dimension(defaultWidth, defaultHeight));
		// Must follow setSize, because placeToCenter centres using the current width and height.
		KUiutils.placeToCenter(this);
		this.setResizable(false);
	}
}

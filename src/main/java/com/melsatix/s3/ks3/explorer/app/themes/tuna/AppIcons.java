/*
 * Holds shared 16x16 icons used across the UI. Each one is loaded from a classpath resource and
 * scaled through KUiutils.getImageIcon once, when the class is first initialised.
 */
package com.melsatix.s3.ks3.explorer.app.themes.tuna;

import com.melsatix.s3.ks3.explorer.compent.KUiutils;

import javax.swing.ImageIcon;

public class AppIcons {
	/**
	 * The fields are public and not final, so reassigning one changes the icon for every later
	 * reader.
	 */
	public static ImageIcon HELP_ICON = KUiutils.getImageIcon("/icons/help.png",
			16, 16);
	public static ImageIcon LINK_ICON = KUiutils.getImageIcon(
			"/icons/glyphicons/glyphicons_050_link.png", 16, 16);
	public static ImageIcon ADD_FOLDER_ICON = KUiutils.getImageIcon(
			"/icons/glyphicons/glyphicons_145_folder_plus.png", 16, 16);
	public static ImageIcon REMOVE_OBJECT_ICON = KUiutils.getImageIcon(
			"/icons/glyphicons/glyphicons_207_remove_2.png", 16, 16);
	public static ImageIcon UPLOAD_OBJECT_ICON = KUiutils.getImageIcon(
			"/icons/glyphicons/glyphicons_363_cloud_upload.png", 16, 16);
	public static ImageIcon DOWNLOAD_OBJECT_ICON = KUiutils.getImageIcon(
			"/icons/glyphicons/glyphicons_364_cloud_download.png", 16, 16);
	public static ImageIcon SEARCH_ICON = KUiutils.getImageIcon(
			"/icons/glyphicons/glyphicons_027_search.png", 16, 16);

	public static ImageIcon RESTORE_ICON = KUiutils.getImageIcon(
			"/icons/glyphicons/glyphicons_restore.png", 16, 16);

	public static ImageIcon SETTING_ICON = KUiutils.getImageIcon(
			"/icons/glyphicons/glyphicons_setting.png", 16, 16);
}

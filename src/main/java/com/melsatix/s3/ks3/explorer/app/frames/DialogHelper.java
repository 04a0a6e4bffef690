/*
 * Static prompts used before an upload: one chooses an ACL, one chooses an ACL plus a storage
 * class, and one chooses an overwrite rule. Both ACL prompts skip asking for the ACL when
 * SettingService says to use the default, and use that default instead. The overwrite prompt reads
 * the current listing prefix from the shared DataHolder's file list model to build the target key.
 */
package com.melsatix.s3.ks3.explorer.app.frames;

import com.melsatix.s3.ks3.explorer.app.components.DataHolder;
import com.melsatix.s3.ks3.explorer.compent.Constants;
import com.melsatix.s3.ks3.explorer.compent.StringUtils;
import com.melsatix.s3.ks3.explorer.services.KS3Service;
import com.melsatix.s3.ks3.explorer.services.OverwriteRule;
import com.melsatix.s3.ks3.explorer.services.SettingService;
import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.service.common.StorageClass;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class DialogHelper {
	private static DataHolder dataHolder = DataHolder.getInstance();

	/**
	 * Returns null when the dialog is cancelled or the choice is blank. The second option maps to
	 * PublicRead and any other choice to Private.
	 */
	public static CannedAccessControlList chooseAcl() {
		if (SettingService.useDefaultAcl()) {
			return SettingService.getDefaultAcl();
		}
		String aclStr = (String) JOptionPane.showInputDialog(null,
				"请选择文件权限", "请选择文件权限", JOptionPane.QUESTION_MESSAGE, null, Constants.aclOptions,
				Constants.aclOptions[0]);
		if (StringUtils.isBlank(aclStr)) {
			return null;
		}
		CannedAccessControlList acl = CannedAccessControlList.Private;
		if (aclStr.equals(Constants.aclOptions[1])) {
			acl = CannedAccessControlList.PublicRead;
		}
		return acl;
	}

	/**
	 * After OK the map holds both ACL_KEY and STORE_CLASS_KEY. After cancel it is empty, or holds
	 * only the default ACL when defaults are on, so callers must check for STORE_CLASS_KEY.
	 */
	public static Map<String, Object> chooseAclAndStoreClass() {
		Map<String, Object> result = new HashMap<>();
		JPanel myPanel = new JPanel();
		JComboBox<String> aclJComboBox = new JComboBox<>(Constants.aclOptions);
		JComboBox<String> storeClassJComboBox = new JComboBox<>(Constants.storeClassOptions);

		myPanel.add(new JLabel("存储类型:"));
		myPanel.add(storeClassJComboBox);
		// With the default ACL preset, the ACL combo is never added, and the containsKey check
		// below skips reading it.
		if (SettingService.useDefaultAcl()) {
			result.put(Constants.ACL_KEY, SettingService.getDefaultAcl());
		} else {
			myPanel.add(Box.createHorizontalStrut(15)); // a spacer
			myPanel.add(new JLabel("文件权限:"));
			myPanel.add(aclJComboBox);
		}
		int jOptionPaneResult = JOptionPane.showConfirmDialog(null, myPanel, "上传", JOptionPane.OK_CANCEL_OPTION);

		if (jOptionPaneResult == JOptionPane.OK_OPTION) {
			if (!result.containsKey(Constants.ACL_KEY)) {
				CannedAccessControlList acl = CannedAccessControlList.Private;
				if (aclJComboBox.getSelectedItem().equals(Constants.aclOptions[1])) {
					acl = CannedAccessControlList.PublicRead;
				}
				result.put(Constants.ACL_KEY, acl);
			}
			// Options 0, 1 and 2 map to Standard, StandardInfrequentAccess and Archive; any other
			// selection stays Standard.
			StorageClass storageClass = StorageClass.Standard;
			if (storeClassJComboBox.getSelectedItem().equals(Constants.storeClassOptions[0])) {
				storageClass = StorageClass.Standard;
			} else if (storeClassJComboBox.getSelectedItem().equals(Constants.storeClassOptions[1])) {
				storageClass = StorageClass.StandardInfrequentAccess;
			} else if (storeClassJComboBox.getSelectedItem().equals(Constants.storeClassOptions[2])) {
				storageClass = StorageClass.Archive;
			}
			result.put(Constants.STORE_CLASS_KEY, storageClass);
		}
		return result;
	}

	/**
	 * For a single file whose target object does not exist, it returns ALWAYS_OVERWRITE without
	 * prompting. For several files, or an existing object, the user picks a rule, and null is
	 * returned on cancel.
	 */
	public static OverwriteRule chooseOverWriteRule(String bucketName, File[] files) {
		if (files.length == 1) {
			File file = files[0];
			// Removing the parent path leaves a separator plus the file name, which is then
			// stripped. For example, /home/u/a.txt with parent /home/u gives /a.txt and then
			// a.txt, and prefix "docs/" makes the key "docs/a.txt".
			String objectKey = file.getAbsolutePath().replace(file.getParent(), "").replace(File.separator, "/");
	        if (objectKey.startsWith(File.separator) || objectKey.startsWith("/")) {
	        	objectKey = objectKey.substring(1);
	        }
	        String prefix = dataHolder.getFileListDataModel().getPrefix();
	        objectKey = prefix + objectKey;
			if (!KS3Service.isFileExist(bucketName, objectKey)) {
				return OverwriteRule.ALWAYS_OVERWRITE;
			}
		}
		// Every OverwriteRule value is offered, with the first one preselected.
		OverwriteRule overWriteRule = (OverwriteRule) JOptionPane.showInputDialog(null,
				"如果目标文件已存在， 则执行以下操作:", "请选择上传文件的覆盖规则", JOptionPane.QUESTION_MESSAGE, null,
				OverwriteRule.values(), OverwriteRule.values()[0]);
		if (null == overWriteRule) {
			return null;
		}
		return overWriteRule;
	}
}

/*
 * Builds a settings form that loads its starting values from SettingService, lets the user edit
 * them, and writes them back after validation. The constructor stacks eight row panels vertically.
 * Each row builder creates its widgets, fills them from SettingService and wires radio-button
 * listeners that keep the three limit flags and protocolValue in step with the user's choices.
 * showPanel shows the panel in a modal OK/Cancel dialog, parses and range-checks every field, and
 * either saves through SettingService or alerts and reopens the same dialog. A value of -1 means
 * "no limit" for speed and retry settings, both when reading and when saving.
 */
package com.melsatix.s3.ks3.explorer.app.frames.main.dialogs;

import com.melsatix.s3.ks3.explorer.compent.Constants;
import com.melsatix.s3.ks3.explorer.compent.KUiutils;
import com.melsatix.s3.ks3.explorer.services.SettingService;
import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.service.Ks3ClientConfig;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * All input fields and flags are assigned by the row builders run in the constructor, and
 * showPanel reads them, so showPanel relies on a fully constructed panel.
 */
public class SettingsPanel extends JPanel {
	private JLabel uploadThreadLabel;
	private JTextField uploadThreadInput;
	private JLabel uploadThreadEachTaskLabel;
	private JTextField uploadThreadEachTaskInput;
	private JPanel firstRow;
	
	private JLabel downloadThreadLabel;
	private JTextField downloadThreadInput;
	private JLabel downloadThreadEachTaskLabel;
	private JTextField downloadThreadEachTaskInput;
	private JPanel secondRow;
	
	private JCheckBox defaultAclCheckBox;
	private JPanel aclSettingRow;
	private JComboBox aclComboBox;
	
	private JLabel reTryCountLabel;
	private JTextField reTryCountInput;
	private JPanel reTryRow;
	
	private JLabel uploadLimitLabel;
	private JTextField uploadLimitInput;
	
	private JLabel downloadLimitLabel;
	private JTextField downloadLimitInput;
	
	private JPanel thirdRow;
	private JPanel fourthRow;
	private JPanel protocolSettingRow;
	private JPanel loadPageSettingRow;
	

	private JTextField pageField;
	/**
	 * Assigned only by the http/https radio listeners in buildHttpCheckRadio and passed as-is to
	 * saveConfToFile.
	 */
	private Ks3ClientConfig.PROTOCOL protocolValue;
	/**
	 * Each flag records whether its "limit" radio button is chosen. It is set when the row is
	 * built and again by the radio listeners. showPanel checks the flag rather than the buttons to
	 * decide whether to parse the text field or save -1.
	 */
	private boolean uploadLimitFlag ;
	private boolean downloadLimitFlag;
	private boolean retryLimitFlag;


	/**
	 * Backing model for aclComboBox. buildAclCheckbox fills it with exactly two ACL choices.
	 */
	private DefaultComboBoxModel aclListModel = new DefaultComboBoxModel();
	
	public SettingsPanel() {
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints gbc = KUiutils.newGridBagConstraints();
		this.setLayout(layout);
		this.setOpaque(true);
		// With gridy RELATIVE, each row panel added below goes under the previous one. The order
		// of the build calls therefore decides the top-to-bottom order of the form.
		gbc.gridy = GridBagConstraints.RELATIVE; 
		gbc.weightx = 1d;
		gbc.weighty = 0d;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		
		// GridBagLayout.setConstraints stores a copy of gbc, so all rows can share this one
		// constraints object without later changes reaching earlier rows.
		buildFirstRow(layout ,gbc);
		buildSecondRow(layout, gbc);
		buildThirdRow(layout, gbc);
		buildFourthRow(layout, gbc);
		buildReTryRow(layout, gbc);
		buildAclCheckbox(layout, gbc);
		buildHttpCheckRadio(layout, gbc);
		buildLoadPageField(layout, gbc);
	}
	
	private void buildFirstRow(GridBagLayout layout, GridBagConstraints gbc) {
		
		this.firstRow = new JPanel();
		GridBagLayout subLayout = new GridBagLayout();
		GridBagConstraints subGbc = KUiutils.newGridBagConstraints();
		firstRow.setLayout(subLayout);
		
		this.uploadThreadLabel = new JLabel("上传并行任务数:");
		this.uploadThreadInput = new JTextField(3);
		// Fields start with the currently stored values, so pressing OK without edits saves the
		// same values again.
		this.uploadThreadInput.setText(String.valueOf(SettingService.getThreadPoolSize(SettingService.uploadThreadKey)));

		firstRow.add(uploadThreadLabel);
		firstRow.add(uploadThreadInput);
		
		uploadThreadEachTaskLabel = new JLabel("上传每任务线程数:");
		uploadThreadEachTaskInput = new JTextField(3);
		uploadThreadEachTaskInput.setText(String
				.valueOf(SettingService
						.getThreadPoolSizeEachTask(SettingService.uploadThreadEachTaskKey)));
		firstRow.add(uploadThreadEachTaskLabel);
		firstRow.add(uploadThreadEachTaskInput);
		
		// One subGbc is reused for all four components. Because setConstraints copies it, each
		// component keeps its own RELATIVE column and the 10-pixel right gap.
		subGbc.gridx = GridBagConstraints.RELATIVE;
		subGbc.fill = GridBagConstraints.HORIZONTAL;
		subGbc.insets = new Insets(0, 0, 0, 10);
		subLayout.setConstraints(uploadThreadLabel, subGbc);
		subLayout.setConstraints(uploadThreadInput, subGbc);
		subLayout.setConstraints(uploadThreadEachTaskLabel, subGbc);
		subLayout.setConstraints(uploadThreadEachTaskInput, subGbc);
		
		this.add(firstRow);
		layout.setConstraints(firstRow, gbc);
	}
	
	private void buildThirdRow(GridBagLayout layout, GridBagConstraints gbc) {
		
		JLabel unitLabel = new JLabel("（KB/S）");
		this.thirdRow = new JPanel();
		GridBagLayout subLayout = new GridBagLayout();
		GridBagConstraints subGbc = KUiutils.newGridBagConstraints();
		thirdRow.setLayout(subLayout);

		uploadLimitLabel = new JLabel("上传限速:");
		uploadLimitInput = new JTextField(3);
		final JRadioButton limitRadioBtn = new JRadioButton("限速");
		final JRadioButton unlimitedRadioBtn = new JRadioButton("不限速");
	    // The ButtonGroup makes the two radio buttons mutually exclusive, so exactly one of limit
	    // and no-limit is selected after initialisation.
	    ButtonGroup buttonGroup = new ButtonGroup();
	    buttonGroup.add(limitRadioBtn);
	    buttonGroup.add(unlimitedRadioBtn);
	    
	    // Choosing "limit" re-enables the input but keeps any text already in it. The value is
	    // parsed only when OK is pressed.
	    limitRadioBtn.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				JRadioButton temp = (JRadioButton) e.getSource();
				if (temp.isSelected()) {
					uploadLimitInput.setEnabled(true);
					uploadLimitFlag = true;
				}
				
			}
		});
	    
	    // Choosing "no limit" clears and disables the input, so a stale number is not shown while
	    // the flag says -1 will be saved.
	    unlimitedRadioBtn.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				JRadioButton temp = (JRadioButton) e.getSource();
				if (temp.isSelected()) {
					uploadLimitInput.setText("");
					uploadLimitInput.setEnabled(false);
					uploadLimitFlag = false;
				}
				
			}
		});
	    
	    // A stored value of -1 means unlimited. setSelected does not fire ActionListeners, so the
	    // flag and enabled state are set here by hand instead of through the listeners. For
	    // example, a stored 512 selects "limit" and shows "512".
	    int uploadSpeedLimit = getSpeedLimit(SettingService.uploadSpeedLimitKey);
		if (uploadSpeedLimit == -1) {
			unlimitedRadioBtn.setSelected(true);
			uploadLimitInput.setEnabled(false);
			uploadLimitFlag = false;
		} else {
			limitRadioBtn.setSelected(true);
			uploadLimitInput.setText(String.valueOf(uploadSpeedLimit));
			uploadLimitFlag = true;
		}
	    
	    thirdRow.add(uploadLimitLabel);
	    thirdRow.add(unlimitedRadioBtn);
	    thirdRow.add(limitRadioBtn);
	    thirdRow.add(uploadLimitInput);
	    thirdRow.add(unitLabel);
	    
		// Only the label and input get explicit constraints. The radio buttons and unit label are
		// placed using the layout's default constraints.
		subGbc.gridx = GridBagConstraints.RELATIVE;
		subGbc.fill = GridBagConstraints.HORIZONTAL;
		subGbc.insets = new Insets(0, 0, 0, 10);
		subLayout.setConstraints(uploadLimitLabel, subGbc);
		subLayout.setConstraints(uploadLimitInput, subGbc);
		
		this.add(thirdRow);
		layout.setConstraints(thirdRow, gbc);
	}
	
	
	private void buildFourthRow(GridBagLayout layout, GridBagConstraints gbc) {
		JLabel unitLabel = new JLabel("（KB/S）");
		this.fourthRow = new JPanel();
		GridBagLayout subLayout = new GridBagLayout();
		GridBagConstraints subGbc = KUiutils.newGridBagConstraints();
		fourthRow.setLayout(subLayout);

		 final JRadioButton limitRadioBtn = new JRadioButton("限速");
		final JRadioButton unlimitedRadioBtn = new JRadioButton("不限速");
	    
		ButtonGroup buttonGroup = new ButtonGroup();
	    buttonGroup.add(unlimitedRadioBtn);
	    buttonGroup.add(limitRadioBtn);
	    
	    // These listeners refer to downloadLimitInput, which is created a few lines later. That
	    // works because the field is read only when a button is clicked, after this method has
	    // finished.
	    limitRadioBtn.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				JRadioButton temp = (JRadioButton) e.getSource();
				if (temp.isSelected()) {
					downloadLimitInput.setEnabled(true);
					downloadLimitFlag = true;
				}
				
			}
		});
	    unlimitedRadioBtn.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				JRadioButton temp = (JRadioButton) e.getSource();
				if (temp.isSelected()) {
					downloadLimitInput.setText("");
					downloadLimitInput.setEnabled(false);
					downloadLimitFlag = false;
				}
				
			}
		});
		
		this.downloadLimitLabel = new JLabel("下载限速:");
		downloadLimitInput = new JTextField(3);
		
		// Uses the same -1 = unlimited rule as the upload row, setting the flag directly because
		// setSelected fires no action events.
		int downloadSpeedLimit = getSpeedLimit(SettingService.downloadSpeedLimitKey);
		if (downloadSpeedLimit == -1) {
			unlimitedRadioBtn.setSelected(true);
			downloadLimitInput.setEnabled(false);
			downloadLimitFlag = false;
		} else {
			limitRadioBtn.setSelected(true);
			downloadLimitInput.setText(String.valueOf(downloadSpeedLimit));
			downloadLimitFlag = true;
		}
		
		fourthRow.add(downloadLimitLabel);
		fourthRow.add(unlimitedRadioBtn);
		fourthRow.add(limitRadioBtn);
		fourthRow.add(downloadLimitInput);
		fourthRow.add(unitLabel);
	    
	    
		subGbc.gridx = GridBagConstraints.RELATIVE;
		subGbc.fill = GridBagConstraints.HORIZONTAL;
		subGbc.insets = new Insets(0, 0, 0, 10);
		subLayout.setConstraints(downloadLimitLabel, subGbc);
		subLayout.setConstraints(downloadLimitInput, subGbc);
		
		this.add(fourthRow);
		layout.setConstraints(fourthRow, gbc);
	}
	/**
	 * Thin delegate to SettingService. Callers here treat -1 as "no limit" and any other value as
	 * the limit to show.
	 */
	private int getSpeedLimit(String configKey) {
		
		return SettingService.getSpeedLimit(configKey);
		
	}
	private void buildReTryRow(GridBagLayout layout, GridBagConstraints gbc) {
		// The retry row follows the same limit/no-limit pattern. The unit text shows the 0 to 100
		// range that showPanel enforces through MAX_NET_RETRY_COUNT.
		JLabel unitLabel = new JLabel("次(0~100)");
		this.reTryRow = new JPanel();
		GridBagLayout subLayout = new GridBagLayout();
		GridBagConstraints subGbc = KUiutils.newGridBagConstraints();
		reTryRow.setLayout(subLayout);
		
		reTryCountLabel = new JLabel("断网重试:");
		reTryCountInput = new JTextField(3);
		final JRadioButton limitRadioBtn = new JRadioButton("重试");
		final JRadioButton unlimitedRadioBtn = new JRadioButton("不限制");
	    ButtonGroup buttonGroup = new ButtonGroup();
	    buttonGroup.add(unlimitedRadioBtn);
	    buttonGroup.add(limitRadioBtn);
	    
	    limitRadioBtn.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				JRadioButton temp = (JRadioButton) e.getSource();
				if (temp.isSelected()) {
					reTryCountInput.setEnabled(true);
					retryLimitFlag = true;
				}
				
			}
		});
	    unlimitedRadioBtn.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				JRadioButton temp = (JRadioButton) e.getSource();
				if (temp.isSelected()) {
					reTryCountInput.setText("");
					reTryCountInput.setEnabled(false);
					retryLimitFlag = false;
				}
				
			}
		});
	    
		// -1 from storage selects "no limit" and saves as -1. Any other value, including 0,
		// selects "retry" with that count shown.
		int retryCount = SettingService.getRetryCount(SettingService.retryCountKey);
		if (retryCount == -1) {
			unlimitedRadioBtn.setSelected(true);
			reTryCountInput.setEnabled(false);
			retryLimitFlag = false;
		} else {
			limitRadioBtn.setSelected(true);
			reTryCountInput.setText(String.valueOf(retryCount));
			retryLimitFlag = true;
		}
	    
		reTryRow.add(reTryCountLabel);
		reTryRow.add(unlimitedRadioBtn);
		reTryRow.add(limitRadioBtn);
		reTryRow.add(reTryCountInput);
		reTryRow.add(unitLabel);
		
			    
		subGbc.gridx = GridBagConstraints.RELATIVE;
		subGbc.fill = GridBagConstraints.HORIZONTAL;
		subGbc.insets = new Insets(0, 0, 0, 10);
		subLayout.setConstraints(reTryCountLabel, subGbc);
		subLayout.setConstraints(reTryCountInput, subGbc);
		
		this.add(reTryRow);
		layout.setConstraints(reTryRow, gbc);
	}
	
	private void buildSecondRow(GridBagLayout layout, GridBagConstraints gbc) {
		this.secondRow = new JPanel();
		GridBagLayout subLayout = new GridBagLayout();
		GridBagConstraints subGbc = KUiutils.newGridBagConstraints();
		secondRow.setLayout(subLayout);
		
		this.downloadThreadLabel = new JLabel("下载并行任务数:");
		this.downloadThreadInput = new JTextField(3);
		this.downloadThreadInput.setText(String.valueOf(SettingService.getThreadPoolSize(SettingService.downloadThreadKey)));
		secondRow.add(downloadThreadLabel);
		secondRow.add(downloadThreadInput);
		
		downloadThreadEachTaskLabel = new JLabel("下载每任务线程数:");
		downloadThreadEachTaskInput = new JTextField(3);
		downloadThreadEachTaskInput.setText(String.valueOf(SettingService
				.getThreadPoolSizeEachTask(SettingService.downloadThreadEachTaskKey)));
		secondRow.add(downloadThreadEachTaskLabel);
		secondRow.add(downloadThreadEachTaskInput);
		
		subGbc.gridx = GridBagConstraints.RELATIVE;
		subGbc.insets = new Insets(0, 0, 0, 10);
		subLayout.setConstraints(downloadThreadLabel, subGbc);
		subLayout.setConstraints(downloadThreadInput, subGbc);
		subLayout.setConstraints(downloadThreadEachTaskLabel, subGbc);
		subLayout.setConstraints(downloadThreadEachTaskInput, subGbc);
		
		this.add(secondRow);
		layout.setConstraints(secondRow, gbc);
	}
	
	private void buildAclCheckbox(GridBagLayout layout, GridBagConstraints gbc) {
		this.aclSettingRow = new JPanel();
		GridBagLayout subLayout = new GridBagLayout();
		GridBagConstraints subGbc = KUiutils.newGridBagConstraints();
		subGbc.gridx = GridBagConstraints.RELATIVE;
		
		aclSettingRow.setLayout(subLayout);
		
		defaultAclCheckBox = new JCheckBox();
		// The checkbox starts from the stored setting. Its state is read directly in showPanel and
		// needs no listener.
		defaultAclCheckBox.setSelected(SettingService.useDefaultAcl());
		aclSettingRow.add(defaultAclCheckBox);
		subGbc.insets = new Insets(0, 0, 0, 10);
		
		subLayout.setConstraints(defaultAclCheckBox, subGbc);
		
		JLabel tipLabel = new JLabel("上传文件时,使用默认的权限");
		
		aclSettingRow.add(tipLabel);
		subLayout.setConstraints(tipLabel, subGbc);
		
		// Only these two ACLs can be chosen, so the saved defaultAcl is always one of their
		// toString() forms.
		aclListModel.addElement(CannedAccessControlList.Private);
		aclListModel.addElement(CannedAccessControlList.PublicRead);
		
		aclComboBox = new JComboBox(aclListModel);
		// Preselects the stored default ACL from SettingService.getDefaultAcl().
		aclComboBox.setSelectedItem(SettingService.getDefaultAcl());
		// The model holds the ACL enum values themselves. The renderer swaps in
		// Constants.translatAcl's text only for display, so getSelectedItem still returns a
		// CannedAccessControlList.
		aclComboBox.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// A null value, such as an empty selection, skips translation and is passed to the
				// default renderer unchanged.
				if (value != null) {
					CannedAccessControlList cannedAccessControlList = (CannedAccessControlList) value;
					value = Constants.translatAcl(cannedAccessControlList);
				}

				DefaultListCellRenderer renderer = (DefaultListCellRenderer) super
						.getListCellRendererComponent(list, value, index,
								isSelected, cellHasFocus);
				// The super call returns this renderer, so the cast holds. The border adds 10
				// pixels of left padding to each shown item.
				renderer.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
				return renderer;
			}
		});
		aclSettingRow.add(aclComboBox);
		subLayout.setConstraints(aclComboBox, subGbc);
		
		this.add(aclSettingRow);
		layout.setConstraints(aclSettingRow, gbc);
	}
	
	private void buildHttpCheckRadio(GridBagLayout layout, GridBagConstraints gbc) {
		// This row uses JPanel's default layout and is added to the form first. Its label and
		// buttons are filled in afterwards.
		protocolSettingRow = new JPanel();
		 
		this.add(protocolSettingRow);
		layout.setConstraints(this.protocolSettingRow, gbc);
		JLabel protocolLabel = new JLabel("传输协议:");
		       
	    protocolSettingRow.add(protocolLabel);
		Ks3ClientConfig.PROTOCOL protocol = SettingService.getProtocol();
		JRadioButton httpRadioBtn = new JRadioButton("http");
	    JRadioButton httpsRadioBtn = new JRadioButton("https");
	    
	    ButtonGroup buttonGroup = new ButtonGroup();
	    buttonGroup.add(httpRadioBtn);
	    buttonGroup.add(httpsRadioBtn);
	    protocolSettingRow.add(httpRadioBtn);
	    protocolSettingRow.add(httpsRadioBtn);
	    
		// Selects the button matching the stored protocol. setSelected fires no action event, so
		// protocolValue is not set here.
		if (protocol.equals(Ks3ClientConfig.PROTOCOL.http)) {
			httpRadioBtn.setSelected(true);
		} else if (protocol.equals(Ks3ClientConfig.PROTOCOL.https)) {
			httpsRadioBtn.setSelected(true);
		}
	    
	    // Each listener stores its protocol into protocolValue, which showPanel later passes to
	    // saveConfToFile.
	    httpRadioBtn.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				 JRadioButton temp = (JRadioButton)e.getSource();
				if (temp.isSelected()) {
					protocolValue = Ks3ClientConfig.PROTOCOL.http;
				}
			}
		});
	    httpsRadioBtn.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				 JRadioButton temp = (JRadioButton)e.getSource();
				if (temp.isSelected()) {
					protocolValue = Ks3ClientConfig.PROTOCOL.https;
				}
			}
		});
	}
	
	private void buildLoadPageField(GridBagLayout layout, GridBagConstraints gbc) {
		// Replaces the shared constraints with a fresh object so this row's settings (weightx 3)
		// do not rely on what the earlier rows used.
		gbc = KUiutils.newGridBagConstraints();
		gbc.gridy = GridBagConstraints.RELATIVE; 
		gbc.weightx = 3d;
		gbc.weighty = 0d;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.CENTER;
		loadPageSettingRow = new JPanel();
		this.add(loadPageSettingRow);
		layout.setConstraints(this.loadPageSettingRow, gbc);
		JLabel pageLabel = new JLabel("分页大小: ");
		loadPageSettingRow.add(pageLabel);
		pageField = new JTextField(3);
		loadPageSettingRow.add(pageField);
		// The page-size field starts with the stored value. showPanel limits it to the range 1 to
		// MAX_LOAD_PAGE_SIZE, as the unit label states.
		pageField.setText(String.valueOf(SettingService.getLoadPageSize()));
		JLabel unitLabel = new JLabel("个(1~500)");
		loadPageSettingRow.add(unitLabel);
	}
	
	public void showPanel() {
		// A new TYPE_INT_ARGB image starts fully transparent, so this 1x1 icon replaces the
		// question-mark icon with nothing visible.
		ImageIcon icon = new ImageIcon(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
		int choice = JOptionPane.showConfirmDialog(null, this, "配置",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, icon);
		// Cancel and closing the dialog both return here without saving, and the fields keep
		// whatever the user typed.
		if (choice != JOptionPane.OK_OPTION) {
			return;
		}
		try {
			// Integer.valueOf on trimmed text accepts " 8 " as 8. Empty or non-numeric text throws
			// NumberFormatException, which the catch below handles by alerting and reopening.
			int uploadThreadNumber = Integer.valueOf(uploadThreadInput.getText().trim());
			int downloadThreadNumber = Integer.valueOf(downloadThreadInput.getText().trim());
			
			int uploadThreadNumberEachTask = Integer.valueOf(uploadThreadEachTaskInput.getText().trim());
			int downloadThreadNumberEachTask = Integer.valueOf(downloadThreadEachTaskInput.getText().trim());
			int pagesize = Integer.valueOf(pageField.getText().trim());
			int retryCount;
			// With "no limit" selected the text field is ignored and -1 is saved, matching how the
			// row builders read the value back.
			if (!retryLimitFlag) {
				retryCount = -1;
			} else {
				retryCount = Integer.valueOf(reTryCountInput.getText().trim());
				// With "retry" selected, an empty field throws NumberFormatException. A value such
				// as 150 fails this range check.
				if (retryCount < 0 || retryCount > SettingService.MAX_NET_RETRY_COUNT) {
					KUiutils.alert("断网重试次数应在[0,100]之间");
					// Each failed check alerts, reopens this same panel with the entered text
					// intact through a recursive call, and then returns, so the outer call never
					// reaches the save step.
					showPanel();
					return;
				}	
			}
			int uploadSpeedLimit;
			if (!uploadLimitFlag) {
				uploadSpeedLimit = -1;
			} else {
				uploadSpeedLimit = Integer.valueOf(uploadLimitInput.getText().trim());
				// A limit of 0 or less is rejected. For example, "0" alerts and reopens, while
				// "100" passes and is saved as 100.
				if (uploadSpeedLimit <= 0) {
					KUiutils.alert("上传限速必须大于0");
					showPanel();
					return;
				}
			}
			int downloadSpeedLimit;
			if (!downloadLimitFlag) {
				downloadSpeedLimit = -1;
			} else {
				downloadSpeedLimit = Integer.valueOf(downloadLimitInput.getText().trim());
				if (downloadSpeedLimit <= 0) {
					KUiutils.alert("下载限速必须大于0");
					showPanel();
					return;
				}
			}
			// Upper bounds are checked before lower bounds. Values such as 0 or -3 pass these
			// checks and are caught by the "< 1" checks below.
			if (uploadThreadNumber > SettingService.MAX_THREAD_SIZE || downloadThreadNumber > SettingService.MAX_THREAD_SIZE) {
				KUiutils.alert("并行任务数不能超过10");
				showPanel();
				return;
			}
			if (uploadThreadNumberEachTask > SettingService.MAX_THREAD_EACH_TASK_SIZE
					|| downloadThreadNumberEachTask > SettingService.MAX_THREAD_EACH_TASK_SIZE) {
				KUiutils.alert("每任务线程数不能超过20");
				showPanel();
				return;
			}
			// Parallel task counts must be at least 1. Together with the check above, each must
			// fall between 1 and MAX_THREAD_SIZE.
			if (uploadThreadNumber < 1 || downloadThreadNumber < 1) {
				KUiutils.alert("并行任务数不能小于1");
				showPanel();
				return;
			}
			if(uploadThreadNumberEachTask < 1 || downloadThreadNumberEachTask < 1) {
				KUiutils.alert("每任务线程数不能小于1");
				showPanel();
				return;
			}
			// Page size must fall between 1 and MAX_LOAD_PAGE_SIZE inclusive. For example, 0 and
			// 501 are rejected only if MAX_LOAD_PAGE_SIZE is 500.
			if (pagesize < 1 || pagesize > SettingService.MAX_LOAD_PAGE_SIZE) {
				KUiutils.alert("分页大小应在[1,500]之间");
				showPanel();
				return;
			}
			
			// Saving happens only after every check above has passed, so no partial configuration
			// is written.
			boolean useDefaultAcl = defaultAclCheckBox.isSelected();
			// The enum's toString() form is what gets saved, and the value passed to
			// setSelectedItem at build time comes from SettingService.getDefaultAcl.
			String defaultAcl = ((CannedAccessControlList) aclComboBox.getSelectedItem()).toString();
			// All settings except page size go in one saveConfToFile call. Page size is saved
			// separately just after. The success message says the changes take effect after a
			// restart.
			SettingService.saveConfToFile(uploadThreadNumber, downloadThreadNumber, useDefaultAcl, defaultAcl, uploadThreadNumberEachTask, downloadThreadNumberEachTask, retryCount, uploadSpeedLimit, downloadSpeedLimit, protocolValue);
			SettingService.saveLoadPageSize(pagesize);
			KUiutils.alert("保存成功, 下次重启后生效");
		} catch (NumberFormatException ex) {
			KUiutils.alert("保存失败, 请输入数字");
			showPanel();
		}
	}
	

}

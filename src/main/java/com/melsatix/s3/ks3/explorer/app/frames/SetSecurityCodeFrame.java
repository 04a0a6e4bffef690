/*
 * Runs after a successful login and offers to protect the keys with a security code, or to skip
 * that step. A save checks that the code is at least PASSWORD_MIN_LENGTH characters long and
 * matches its repeat. It then stores the code, the bucket name (only for a bucket login), the
 * access key and the secret key through the preference service. If storing the keys fails, the
 * error is logged and every setting is cleared. Both save and skip end in showExplorer, which
 * opens MainFrame with the bucket flag and name.
 */
package com.melsatix.s3.ks3.explorer.app.frames;

import com.melsatix.s3.ks3.explorer.app.components.FixedFooter;
import com.melsatix.s3.ks3.explorer.app.components.FixedFrame;
import com.melsatix.s3.ks3.explorer.app.components.FixedHeader;
import com.melsatix.s3.ks3.explorer.app.frames.main.MainFrame;
import com.melsatix.s3.ks3.explorer.app.themes.fish.KFishButton;
import com.melsatix.s3.ks3.explorer.app.themes.fish.KFishLabel;
import com.melsatix.s3.ks3.explorer.app.themes.fish.KFishPassword;
import com.melsatix.s3.ks3.explorer.app.themes.fish.KFishStyles;
import com.melsatix.s3.ks3.explorer.compent.KUiutils;
import com.melsatix.s3.ks3.explorer.services.ServiceFactory;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetSecurityCodeFrame extends FixedFrame {
	
	private Logger logger = LoggerFactory.getLogger(SetSecurityCodeFrame.class);
	
	/**
	 * Created at field initialisation so the constructor can set their fonts before building the
	 * rows.
	 */
	private KFishPassword securityCodeInput = new KFishPassword();
	private KFishPassword repeatInput = new KFishPassword();
	
	/**
	 * The check compares character counts: "abc123" passes, "abc12" is rejected.
	 */
	private final int PASSWORD_MIN_LENGTH = 6;

	/**
	 * Passed to MainFrame, and also decides whether the bucket name is stored on save.
	 */
	private boolean isBucketNameLogin;
	/**
	 * The constructor does not set this, so it stays null unless setBucketName is called before a
	 * save or skip.
	 */
	private String bucketName;

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}
	/**
	 * Kept only to be written to the preference service on save. Skipping stores nothing.
	 */
	private String accessKey;
	private String secretKey;
    public SetSecurityCodeFrame(String accessKey, String secretKey,boolean isBucketNameLogin) {
    	this.isBucketNameLogin = isBucketNameLogin;
    	this.accessKey = accessKey;
    	this.secretKey = secretKey;
    	FixedHeader header = new FixedHeader();
        this.add(header);
        
        
        KFishLabel tipLabel = new KFishLabel("<html>设置一个安全密码，下次打开客户端时只需要输入这个安全密码就能使用客户端(最少6位)</html>");
        this.add(tipLabel);
        
        securityCodeInput.setFont(KUiutils.bigFont);
        JPanel passwordPanel = getPasswordLabel("输入密码:", securityCodeInput);
        this.add(passwordPanel);
        
        repeatInput.setFont(KUiutils.bigFont);
        JPanel repeatPanel = getPasswordLabel("确认密码:", repeatInput);
        this.add(repeatPanel);
        
        ButtonGroup buttonGroup = new ButtonGroup();
        this.add(buttonGroup);
        
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints gbc = KUiutils.newGridBagConstraints();
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.gridy = GridBagConstraints.RELATIVE;
        layout.setConstraints(header, gbc);
        
        gbc.insets = new Insets(15, 0, 0, 0);
        layout.setConstraints(tipLabel, gbc);
        
        // The password row, the repeat row, the button row and the footer all share this 10 px top
        // gap.
        gbc.insets = new Insets(10, 0, 0, 0);
        layout.setConstraints(passwordPanel, gbc);
        layout.setConstraints(repeatPanel, gbc);
        layout.setConstraints(buttonGroup, gbc);
        
        JLabel versionLabel = new FixedFooter();
		this.add(versionLabel);
		layout.setConstraints(versionLabel, gbc);

		JLabel emptyLabel = new JLabel();
		this.add(emptyLabel);
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.weighty = 1;
		layout.setConstraints(emptyLabel, gbc);
        
        this.setLayout(layout);
    }
    
    /**
     * Builds one row: a 70 x 40 caption followed by the given field at 290 x 40, 360 px wide in
     * total.
     */
    private JPanel getPasswordLabel(String labelText, KFishPassword compent) {
    	Dimension labelDimension = new Dimension(70, 40);
    	Dimension inputDimension = new Dimension(290, 40);
    	JPanel panel = new JPanel();
    	KFishLabel passwordLabel = new KFishLabel(labelText);
    	panel.add(passwordLabel);
    	panel.add(compent);
    	KUiutils.setFixedSize(passwordLabel, labelDimension);
    	KUiutils.setFixedSize(compent, inputDimension);
    	panel.setOpaque(false);
    	GridBagLayout layout = new GridBagLayout();
    	panel.setLayout(layout);
    	GridBagConstraints gbc = KUiutils.newGridBagConstraints();
    	// gridx RELATIVE places the field to the right of its caption.
    	gbc.gridx = GridBagConstraints.RELATIVE;
    	layout.setConstraints(passwordLabel,gbc);
    	layout.setConstraints(compent, gbc);
    	return panel;
    }

    /**
     * Shared by skip and save, so both paths open the main window the same way and then dispose
     * this frame.
     */
    private void showExplorer() {
		MainFrame explorerFrame = new MainFrame(isBucketNameLogin,bucketName);
		explorerFrame.setVisible(true);
		SetSecurityCodeFrame.this.dispose();
	}

	private class ButtonGroup extends JPanel {
    	public ButtonGroup() {
    		KFishButton saveSecurityCodeBtn = new KFishButton("保存设置");
    		saveSecurityCodeBtn.addActionListener(new SaveButtonListener());
    		KUiutils.setFixedSize(saveSecurityCodeBtn, KFishStyles.ONE_COLUMN);
    		this.add(saveSecurityCodeBtn);

    		this.setOpaque(false);
    		
    		KFishButton skipBtn = new KFishButton("跳过设置");
    		skipBtn.addActionListener(new SkipButtonListener());
    		KUiutils.setFixedSize(skipBtn, KFishStyles.ONE_COLUMN);
    		this.add(skipBtn);
    		
    		GridBagLayout layout = new GridBagLayout();
    		GridBagConstraints gbc = KUiutils.newGridBagConstraints();
    		gbc.anchor = GridBagConstraints.WEST;
    		gbc.gridx = GridBagConstraints.RELATIVE;
    		layout.setConstraints(saveSecurityCodeBtn, gbc);
    		
    		gbc.insets = new Insets(0, 20, 0, 0);
    		layout.setConstraints(skipBtn, gbc);
    		
    		this.setLayout(layout);
    		KUiutils.setFixedSize(this, KFishStyles.CONTROL_DIMENSION);
    	} 
    }
    
    private class SkipButtonListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
    		showExplorer();
		}
    	
    }
    
    private class SaveButtonListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			String securityCode = String.valueOf(securityCodeInput.getPassword());
			String repeatCode = String.valueOf(repeatInput.getPassword());
			
			// Length is checked before the match, so "12345" typed twice is rejected for length
			// alone.
			if(securityCode.length() < PASSWORD_MIN_LENGTH) {
				JOptionPane.showMessageDialog(null, "密码最小长度为" + PASSWORD_MIN_LENGTH + "位", "Waring", JOptionPane.WARNING_MESSAGE);  
				return;
			}
			
			if(!securityCode.equals(repeatCode)) {
				JOptionPane.showMessageDialog(null, "两次密码输入不一致", "Waring", JOptionPane.WARNING_MESSAGE);  
				return;
			}
			
			// This call sits outside the try block. If it throws, the exception leaves the
			// listener and the explorer is not opened.
			ServiceFactory.getPreferenceService().setSecurityCode(securityCode);

			try {
				// The bucket name is written first, and only for a bucket login.
				if(isBucketNameLogin)
					ServiceFactory.getPreferenceService().setBucketName(bucketName,securityCode);
				ServiceFactory.getPreferenceService().setAccessKey(accessKey,securityCode);
				ServiceFactory.getPreferenceService().setSecretKey(secretKey,securityCode);
			}catch (Throwable e1){
				// A code without its keys could not unlock them on the next start.
				logger.error("保存AK/SK失败",e1);
				ServiceFactory.getPreferenceService().clearConfig();
			}

			// This runs even after a storage failure, so the explorer opens for this session while
			// nothing stays saved.
			showExplorer();

		}
    	
    }
}

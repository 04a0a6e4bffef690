/*
 * Lets a user who saved a security code earlier reopen the explorer by typing only that code. On a
 * login click the code is checked, then used to read the stored access key, secret key and bucket
 * name from the preference service. The keys initialise the shared client through ServiceFactory,
 * and a non-blank bucket name switches the main window into bucket mode. The clear button wipes
 * the saved settings and returns to the key login frame. Components are stacked in a single
 * GridBagLayout column, and an empty filler row takes the spare height.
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
import com.melsatix.s3.ks3.explorer.compent.StringUtils;
import com.melsatix.s3.ks3.explorer.exception.AuthException;
import com.melsatix.s3.ks3.explorer.services.PreferenceService;
import com.melsatix.s3.ks3.explorer.services.ServiceFactory;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class LoginBySecurityCodeFrame extends FixedFrame {
	
	/**
	 * Read only when the login button is clicked, and never cleared by this frame.
	 */
	private KFishPassword securityCodeInput;

	public LoginBySecurityCodeFrame() {
		FixedHeader header = new FixedHeader();
		this.add(header);

		KFishLabel tipLabel = new KFishLabel("<html>输入您设置的安全密码即可登录管理器<html>");
		tipLabel.setHorizontalAlignment(SwingConstants.CENTER);
		this.add(tipLabel);

		securityCodeInput = new KFishPassword();
		Font bigFont= new Font("微软雅黑",Font.BOLD,28);
		securityCodeInput.setFont(bigFont);
		securityCodeInput.setBorder(new CompoundBorder(new LineBorder(Color.WHITE, 1), new EmptyBorder(0, 10, 0, 0)));
		this.add(securityCodeInput);

		// This is the inner panel class declared below, not Swing's ButtonGroup, which is not
		// imported here.
		ButtonGroup buttonGroup = new ButtonGroup();
		this.add(buttonGroup);

		GridBagLayout layout = new GridBagLayout();

		GridBagConstraints gbc = KUiutils.newGridBagConstraints();
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.NORTH;
		// With gridy RELATIVE each component is placed below the one added before it, so the add
		// order fixes the row order.
		gbc.gridy = GridBagConstraints.RELATIVE;
		layout.setConstraints(header, gbc);

		// setConstraints stores a copy of gbc, so changing the insets now affects only components
		// registered after this point.
		gbc.insets = new Insets(20, 0, 0, 0);
		layout.setConstraints(tipLabel, gbc);

		// The same 15 px top gap is reused by the password field, the button row and the footer.
		gbc.insets = new Insets(15, 0, 0, 0);
		layout.setConstraints(securityCodeInput, gbc);

		layout.setConstraints(buttonGroup, gbc);

		JLabel versionLabel = new FixedFooter();
		this.add(versionLabel);
		layout.setConstraints(versionLabel, gbc);

		// The filler spans the remaining rows with weighty 1, so it takes all extra height and
		// keeps the content pinned to the top. With every weight at zero, GridBagLayout would
		// centre the rows vertically instead.
		JLabel emptyLabel = new JLabel();
		this.add(emptyLabel);
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.weighty = 1;
		layout.setConstraints(emptyLabel, gbc);

		this.setLayout(layout);
	}
	
	private class ButtonGroup extends JPanel {
		public ButtonGroup() {
			KFishButton loginBtn = new KFishButton("登录");
			KUiutils.setFixedSize(loginBtn, KFishStyles.ONE_COLUMN);
			loginBtn.addActionListener(new LoginButtonListener());
			this.add(loginBtn);
			
			KFishButton clearCodeBtn = new KFishButton("清除安全密码");
			KUiutils.setFixedSize(clearCodeBtn, KFishStyles.ONE_COLUMN);
			clearCodeBtn.addActionListener(new ClearCodeButtonListener());
			this.add(clearCodeBtn);
			
			this.setOpaque(false);
			GridBagLayout layout = new GridBagLayout();
			GridBagConstraints gbc = KUiutils.newGridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			// gridx RELATIVE puts the clear button to the right of the login button in the same
			// row.
			gbc.gridx = GridBagConstraints.RELATIVE;
			layout.setConstraints(loginBtn, gbc);
			
			gbc.insets = new Insets(0, 20, 0, 0);
			layout.setConstraints(clearCodeBtn, gbc);
			
			this.setLayout(layout);
			KUiutils.setFixedSize(this, KFishStyles.CONTROL_DIMENSION);
		}
	}
	/**
	 * Each failed step shows a dialog and returns, which leaves this frame open for another
	 * attempt.
	 */
	private class LoginButtonListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			// getPassword returns a char array, and an empty field gives an empty string here.
			String securityCode = String.valueOf(securityCodeInput.getPassword());
			PreferenceService preferenceService = ServiceFactory.getPreferenceService();
			if(!preferenceService.verifySecurityCode(securityCode)) {
				JOptionPane.showMessageDialog(null, "输入的安全密码不正确", "Warning", JOptionPane.WARNING_MESSAGE);	
				return;
			}
			
			String accessKey = null;
			String secretKey = null;
			// Any failure while reading the keys is reported with the same message as a wrong
			// code.
			try {
				accessKey = preferenceService.getAccessKey(securityCode);
				secretKey = preferenceService.getSecretKey(securityCode);
			}catch(Exception e1){
				JOptionPane.showMessageDialog(null, "输入的安全密码不正确", "Warning", JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			try {
				ServiceFactory.initKsClient(accessKey, secretKey);
			} catch (AuthException e1) {
				JOptionPane.showMessageDialog(null, "保存的AK/SK不正确, 请重新登录", "Warning", JOptionPane.WARNING_MESSAGE);
				// The saved keys were rejected, so every stored setting is wiped and this frame
				// stays open.
				preferenceService.clearConfig();
				return;
			}
			
			String bucketName = null;
			boolean isBucketLogin = false;
			// A null or blank name leaves isBucketLogin false, which gives a normal, non-bucket
			// main window. If the read fails, the client is already initialised but the main
			// window is not opened.
			try {
				bucketName = preferenceService.getBucketName(securityCode);
				if(StringUtils.isNotBlank(bucketName)){
					isBucketLogin = true;
				}
			}catch (Exception e1){
				JOptionPane.showMessageDialog(null, "获取上次登录bucket名称出错", "Warning", JOptionPane.ERROR_MESSAGE);
				return;
			}

			MainFrame frame = new MainFrame(isBucketLogin, bucketName);
			frame.setVisible(true);
			// The main window is shown before this frame is disposed.
			dispose();
		}
		
	}
	
	private class ClearCodeButtonListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			PreferenceService preferenceService = ServiceFactory.getPreferenceService();
			// The settings are wiped before the key login frame opens, so the next login starts
			// with no saved code.
			preferenceService.clearConfig();
			LoginFrame loginFrame = new LoginFrame();
			loginFrame.setVisible(true);
			LoginBySecurityCodeFrame.this.dispose();
		}
		
	}

}

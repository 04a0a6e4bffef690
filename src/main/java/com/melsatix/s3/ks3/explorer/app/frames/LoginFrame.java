/*
 * Handles first-time login with an access key and a secret key. A login click checks the format of
 * both keys, initialises the shared client through ServiceFactory and, on success, hands the keys
 * to SetSecurityCodeFrame as a non-bucket login. A second button switches to BucketNameLoginFrame
 * instead. Layout follows the same single-column GridBagLayout, with a trailing filler row.
 */
package com.melsatix.s3.ks3.explorer.app.frames;

import com.melsatix.s3.ks3.explorer.app.components.FixedFooter;
import com.melsatix.s3.ks3.explorer.app.components.FixedFrame;
import com.melsatix.s3.ks3.explorer.app.components.FixedHeader;
import com.melsatix.s3.ks3.explorer.app.themes.fish.KFishButton;
import com.melsatix.s3.ks3.explorer.app.themes.fish.KFishInput;
import com.melsatix.s3.ks3.explorer.app.themes.fish.KFishStyles;
import com.melsatix.s3.ks3.explorer.compent.KTextField;
import com.melsatix.s3.ks3.explorer.compent.KUiutils;
import com.melsatix.s3.ks3.explorer.compent.StringUtils;
import com.melsatix.s3.ks3.explorer.exception.AuthException;
import com.melsatix.s3.ks3.explorer.services.ServiceFactory;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class LoginFrame extends FixedFrame {

	/**
	 * Both key fields are read only when the login button is clicked.
	 */
	private KTextField accessKeyInput;
	private KTextField secretKeyInput;


	public LoginFrame() {
		FixedHeader header = new FixedHeader();
		this.add(header);

		accessKeyInput = new KFishInput("AccessKey");
		accessKeyInput.setFont(KUiutils.bigFont);
		this.add(accessKeyInput);

		secretKeyInput = new KFishInput("SecretKey");
		secretKeyInput.setFont(KUiutils.bigFont);
		this.add(secretKeyInput);

		ButtonGroup buttonGroup = new ButtonGroup();
		this.add(buttonGroup);

		GridBagLayout layout = new GridBagLayout();

		GridBagConstraints gbc = KUiutils.newGridBagConstraints();

		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.NORTH;
		// Rows follow the add order, because gridy RELATIVE places each component under the
		// previous one.
		gbc.gridy = GridBagConstraints.RELATIVE;
		layout.setConstraints(header, gbc);

		// There is no tip label here, so a larger 55 px gap separates the header from the first
		// input.
		gbc.insets = new Insets(55, 0, 0, 0);
		layout.setConstraints(accessKeyInput, gbc);

		gbc.insets = new Insets(15, 0, 0, 0);
		layout.setConstraints(secretKeyInput, gbc);

		// setConstraints copies gbc, so the footer also gets the 15 px top inset.
		gbc.insets = new Insets(15, 0, 0, 0);
		layout.setConstraints(buttonGroup, gbc);

		JLabel versionLabel = new FixedFooter();
		this.add(versionLabel);
		layout.setConstraints(versionLabel, gbc);

		JLabel emptyLabel = new JLabel();
		this.add(emptyLabel);
		// The filler takes all spare height through weighty 1, which keeps the form at the top.
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.weighty = 1;
		layout.setConstraints(emptyLabel, gbc);

		this.setLayout(layout);
	}

	private class ButtonGroup extends JPanel {
		public ButtonGroup() {

			KFishButton loginBtn = new KFishButton("登录");
			loginBtn.addActionListener(new LoginClickListener());
			KUiutils.setFixedSize(loginBtn, KFishStyles.ONE_COLUMN);
			this.add(loginBtn);
			// The panel is transparent so the frame background shows around the buttons.
			this.setOpaque(false);

			KFishButton bucketLoginBtn = new KFishButton("输入bucket登录");
			bucketLoginBtn.addActionListener(new BucketNameLoginClickListener());
			KUiutils.setFixedSize(bucketLoginBtn, KFishStyles.ONE_COLUMN);
			this.add(bucketLoginBtn);

			GridBagLayout layout = new GridBagLayout();
			GridBagConstraints gbc = KUiutils.newGridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridx = GridBagConstraints.RELATIVE;
			layout.setConstraints(loginBtn, gbc);

			gbc.insets = new Insets(0, 20, 0, 0);
			layout.setConstraints(bucketLoginBtn, gbc);

			this.setLayout(layout);
			KUiutils.setFixedSize(this, KFishStyles.CONTROL_DIMENSION);
		}
	}

	private class LoginClickListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			String accessKey = accessKeyInput.getText();
			String secretKey = secretKeyInput.getText();

			// The access key is checked before the secret key, and only the first failure is
			// reported.
			if (!StringUtils.isValidAccessKey(accessKey)) {
				KUiutils.alert("输入的Access Key 不合法,请确认");
				return;
			}

			if (!StringUtils.isValidSecretKey(secretKey)) {
				KUiutils.alert("输入的Secret Key 不合法, 请确认");
				return;
			}

			try {
				// The next frame is created and this frame disposed only if initialisation does
				// not throw.
				ServiceFactory.initKsClient(accessKey, secretKey);

				// false marks this as a key login rather than a bucket login.
				SetSecurityCodeFrame setSecurityCodeFrame = new SetSecurityCodeFrame(accessKey, secretKey, false);
				LoginFrame.this.dispose();
				setSecurityCodeFrame.setVisible(true);

			} catch (AuthException e1) {
				// The exception message is shown over this frame, which stays open with its inputs
				// intact.
				JOptionPane.showMessageDialog(LoginFrame.this, e1.getMessage(), "错误提示", JOptionPane.ERROR_MESSAGE);
				return;
			}

		}

	}

	private class BucketNameLoginClickListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			// No keys are passed on, so the bucket frame starts empty.
			BucketNameLoginFrame bucketNameLoginFrame = new BucketNameLoginFrame();
			LoginFrame.this.dispose();
			bucketNameLoginFrame.setVisible(true);
		}
		
	}
}

/*
 * Login window that signs in to a single bucket using an access key, a secret key and a bucket
 * name. The constructor stacks a header, three inputs, a login/return button row and a stretching
 * blank label in one GridBagLayout column. On login the inputs are checked locally, a client is
 * created, the bucket is probed with headBucket, and the account is then probed with listBuckets.
 * Only when both calls succeed does this frame close and open SetSecurityCodeFrame with the
 * credentials and bucket name. Failures show an error dialog and leave the frame open, while
 * Return closes it and reopens LoginFrame.
 */
package com.melsatix.s3.ks3.explorer.app.frames;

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
import com.ksyun.ks3.dto.HeadBucketResult;
import com.ksyun.ks3.exception.Ks3ServiceException;
import com.ksyun.ks3.exception.serviceside.InvalidAccessKeyIdException;
import com.ksyun.ks3.exception.serviceside.SignatureDoesNotMatchException;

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

public class BucketNameLoginFrame extends FixedFrame {
	
	static Logger logger = LoggerFactory.getLogger(BucketNameLoginFrame.class);

	private KTextField accessKeyInput;

	private KTextField secretKeyInput;

	private KTextField bucketNameInput;

	
	public BucketNameLoginFrame() {
		/** 添加标题区域 */
		FixedHeader header = new FixedHeader();
		add(header);

		/** Access Key区域 */
		accessKeyInput = new KFishInput("AccessKey");
		accessKeyInput.setFont(KUiutils.bigFont);
		add(accessKeyInput);

		/** Secret Key区域 */
		secretKeyInput = new KFishInput("SecretKey");
		secretKeyInput.setFont(KUiutils.bigFont);
		add(secretKeyInput);
		
		/** Bucket名称区域 */
		bucketNameInput = new KFishInput("请输入bucket名称");
		bucketNameInput.setFont(KUiutils.bigFont);
		add(bucketNameInput);
		
		/** 按钮区域 */
		ButtonGroup buttonGroup = new ButtonGroup();
		add(buttonGroup);

		/** Layout */
		GridBagLayout layout = new GridBagLayout();
		// One constraints object is reused and mutated between calls. GridBagLayout copies
		// constraints in setConstraints, so changing the insets later does not move components
		// that were already set.
		GridBagConstraints gbc = KUiutils.newGridBagConstraints();
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.NORTH;
		// RELATIVE rows stack each component below the previous one, in the order setConstraints
		// is called.
		gbc.gridy = GridBagConstraints.RELATIVE;
		layout.setConstraints(header, gbc);

		// A 55-pixel gap separates the first input from the header; each later component gets 15.
		gbc.insets = new Insets(55, 0, 0, 0);
		layout.setConstraints(accessKeyInput, gbc);

		gbc.insets = new Insets(15, 0, 0, 0);
		layout.setConstraints(secretKeyInput, gbc);
		
		gbc.insets = new Insets(15, 0, 0, 0);
		layout.setConstraints(bucketNameInput, gbc);

		gbc.insets = new Insets(15, 0, 0, 0);
		layout.setConstraints(buttonGroup, gbc);
		
		// The blank label spans the remaining rows with weighty 1, so it absorbs vertical slack
		// and the NORTH-anchored form stays at the top.
		JLabel emptyLabel = new JLabel();
		add(emptyLabel);
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.weighty = 1D;
		layout.setConstraints(emptyLabel, gbc);
		setLayout(layout);
	}

	/**
	 * Transparent panel holding the login and return buttons side by side, 20 pixels apart, fixed
	 * to the control dimension.
	 */
	private class ButtonGroup extends JPanel {
		public ButtonGroup() {

			KFishButton loginBtn = new KFishButton("登录");
			loginBtn.addActionListener(new LoginClickListener());
			KUiutils.setFixedSize(loginBtn, KFishStyles.ONE_COLUMN);
			add(loginBtn);
			setOpaque(false);
			KFishButton returnBtn = new KFishButton("返回");
			KUiutils.setFixedSize(returnBtn, KFishStyles.ONE_COLUMN);
			returnBtn.addActionListener(new ReturnClickListener());

			add(returnBtn);
			GridBagLayout layout = new GridBagLayout();
			GridBagConstraints gbc = KUiutils.newGridBagConstraints();
					gbc.anchor = GridBagConstraints.WEST;
			gbc.gridx = GridBagConstraints.RELATIVE;
			layout.setConstraints(loginBtn, gbc);

			gbc.insets = new Insets(0, 20, 0, 0);
			layout.setConstraints(returnBtn, gbc);

			setLayout(layout);
			KUiutils.setFixedSize(this, KFishStyles.CONTROL_DIMENSION);
		}
	}

	private class LoginClickListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			String accessKey = accessKeyInput.getText();
			String secretKey = secretKeyInput.getText();
			String bucketName = bucketNameInput.getText();
			// Checks run in the order access key, secret key, bucket name. The first failure
			// alerts and returns before any service call is made.
			if (!StringUtils.isValidAccessKey(accessKey)) {
				KUiutils.alert("输入的Access Key 不合法,请确认");
				return;
			}
			if (!StringUtils.isValidSecretKey(secretKey)) {
				KUiutils.alert("输入的Secret Key 不合法, 请确认");
				return;
			}
			if (!StringUtils.isValidBucketName(bucketName)) {
				KUiutils.alert("输入的bucket名称不合法, 请确认");
				return;
			}
			try {
				// Builds the client from the entered keys; the headBucket and listBuckets calls
				// below go through getKsClient after this.
				ServiceFactory.initKsClient(accessKey, secretKey);
				HeadBucketResult result = ServiceFactory.getKsClient().headBucket(bucketName);
				int statueCode = result.getStatueCode();
				// 404 and 403 become AuthException so they reach the first catch with a readable
				// message. Any other status code proceeds to listBuckets.
				if (statueCode == 404) {
					throw new AuthException("bucket 不存在");
				} else if (statueCode == 403) {
					throw new AuthException("您没有访问该bucket的权限");
				}
				//查询验证账户的权限
				ServiceFactory.getKsClient().listBuckets();
				// The new frame gets its bucket name before this frame is disposed and the new one
				// is shown.
				SetSecurityCodeFrame setSecurityCodeFrame = new SetSecurityCodeFrame(accessKey, secretKey,true);
				setSecurityCodeFrame.setBucketName(bucketName);
				dispose();
				setSecurityCodeFrame.setVisible(true);
			} catch (AuthException ex) {
				JOptionPane.showMessageDialog(BucketNameLoginFrame.this, ex.getMessage(), "错误提示",
						JOptionPane.ERROR_MESSAGE);
			} catch (InvalidAccessKeyIdException ex) {
				JOptionPane.showMessageDialog(BucketNameLoginFrame.this, ex.getMessage(), "错误提示",
						JOptionPane.ERROR_MESSAGE);
			} catch (SignatureDoesNotMatchException ex) {
				JOptionPane.showMessageDialog(BucketNameLoginFrame.this, ex.getMessage(), "错误提示",
						JOptionPane.ERROR_MESSAGE);
			} catch (Ks3ServiceException ex) {
				JOptionPane.showMessageDialog(BucketNameLoginFrame.this, ex.getErrorMessage(), "错误提示",
						JOptionPane.ERROR_MESSAGE);
			}catch (Exception ex) {
				// Any other failure is logged by its message only and shown as a generic
				// unknown-error dialog.
				logger.error(ex.getMessage());
				JOptionPane.showMessageDialog(BucketNameLoginFrame.this, "未知错误", "错误提示",
						JOptionPane.ERROR_MESSAGE);
			}

		}
	}

	private class ReturnClickListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// The login frame is created before this one is disposed, so one window is always
			// ready to show.
			LoginFrame loginFrame = new LoginFrame();
			dispose();
			loginFrame.setVisible(true);
		}
	}
	
}

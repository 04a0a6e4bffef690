/*
 * Static Swing helpers shared by the UI: fonts, centring and fixed sizing, and global
 * look-and-feel and font setup. It also loads and scales classpath images, shows message and
 * confirm dialogs, and provides tables turning region and ACL names into Chinese labels. Every
 * image getter goes through getImage, which returns a 1x1 transparent image when reading throws
 * IOException.
 */
package com.melsatix.s3.ks3.explorer.compent;

import com.ksyun.ks3.dto.CannedAccessControlList;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class KUiutils {
	private static Logger logger = LoggerFactory.getLogger(KUiutils.class);
	public static final String FONT_FAMILY = "微软雅黑";
	public static final Font defaultFont = new Font(FONT_FAMILY, Font.PLAIN,
			12);
	public static final Font loginFont = new Font(FONT_FAMILY, Font.PLAIN, 14);
	public static final Font INPUT_FONT = new Font(FONT_FAMILY, Font.BOLD,
			14);
	public static final Font bigFont = new Font(FONT_FAMILY, Font.PLAIN,
			18);
	public static final String RETURNTOPARENT = "返回上级目录";
	/**
	 * Fallback returned by getImage when reading fails, so callers still receive a non-null Image
	 * to scale.
	 */
	public static final Image EMPTY_IMAGE = new BufferedImage(1, 1,
			BufferedImage.TYPE_INT_ARGB);

	/**
	 * Uses the container's current size, so call it after sizing. Example: a 520x580 frame on a
	 * 1920x1080 screen gets x=700, y=250. A container larger than the screen gets negative
	 * coordinates.
	 */
	public static void placeToCenter(Container container) {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		int x = (int) (screenSize.getWidth() - container.getWidth()) / 2;
		int y = (int) (screenSize.getHeight() - container.getHeight()) / 2;
		container.setBounds(x, y, container.getWidth(), container.getHeight());
	}

	private static Map<String, String> regionNameMap = new HashMap<String, String>();
	static {
		regionNameMap.put("BEIJING", "北京");
		regionNameMap.put("HANGZHOU", "杭州");
		regionNameMap.put("HONGKONG", "香港");
		regionNameMap.put("SHANGHAI", "上海");
		regionNameMap.put("RUSSIA", "俄罗斯");
	}

	/**
	 * Unknown names are returned unchanged, so callers always get something to display.
	 */
	public static String getRegionName(String name) {
		String result = regionNameMap.get(name);
		if (result == null) {
			result = name;
		}
		return result;
	}

	private static Map<CannedAccessControlList, String> aclDictionary = new HashMap<CannedAccessControlList, String>();
	static {
		aclDictionary.put(CannedAccessControlList.Private, "私有");
		aclDictionary.put(CannedAccessControlList.PublicRead, "公开读");
		aclDictionary.put(CannedAccessControlList.PublicReadWrite, "公开读写");
	}

	/**
	 * Returns an empty string for null or for any unmapped value, never null.
	 */
	public static String translateAcl(CannedAccessControlList aclString) {
		return aclDictionary.get(aclString) != null ? aclDictionary
				.get(aclString) : "";
	}

	/**
	 * ch is the mask value cast to a char, not the key's character. It is computed once in the
	 * constructor, so setMask does not update it. Because the constant is shared, setMask changes
	 * the mask for every user.
	 */
	public enum KeyCode {
		ENTER(KeyEvent.VK_ENTER, "Enter", KeyEvent.CTRL_DOWN_MASK);
		final int code;
		final String ch;
		final String name;
		private int mask;

		private KeyCode(int code, String name, int mask) {
			this.code = code;
			this.name = name;
			this.mask = mask;
			this.ch = String.valueOf((char) mask);
		}

		public int getCode() {
			return code;
		}

		public String getCh() {
			return ch;
		}

		public String getName() {
			return name;
		}

		public int getMask() {
			return mask;
		}

		public void setMask(int mask) {
			this.mask = mask;
		}
	}

	public static boolean isLinux() {
		// Compares a lowercased os.name by prefix only.
		String osName = System.getProperty("os.name").toLowerCase();
		return osName.startsWith("linux");
	}

	/**
	 * On failure the error is logged and the current look and feel stays. It affects components
	 * created afterwards.
	 */
	public static void setLookAndFeel() {
		String lookAndFeel = UIManager.getSystemLookAndFeelClassName();
		try {
			UIManager.setLookAndFeel(lookAndFeel);
		} catch (Exception e) {
			logger.error("set Look and feel error ", e);
		}
	}

	public static Dimension getScreenSize() {
		return Toolkit.getDefaultToolkit().getScreenSize();
	}

	/**
	 * 统一设置字体
	 * 
	 * @param font
	 */
	public static void initGlobalFont(Font font) {
		// Replaces every default whose value is a FontUIResource, so it only affects components
		// created after the call.
		FontUIResource fontRes = new FontUIResource(font);
		for (Enumeration<Object> keys = UIManager.getDefaults().keys(); keys
				.hasMoreElements();) {
			Object key = keys.nextElement();
			Object value = UIManager.get(key);
			if (value instanceof FontUIResource) {
				UIManager.put(key, fontRes);
			}
		}
	}

	public static Insets createEmptyInsets() {
		return new Insets(0, 0, 0, 0);
	}

	public static void setFixedSize(Component component, Dimension dimension) {
		component.setPreferredSize(dimension);
		component.setMaximumSize(dimension);
		component.setMinimumSize(dimension);
	}

	/**
	 * Starting constraints: fill both ways, cell (0,0), no extra weight, and 10px added internal
	 * height. Callers change gridx and gridy for each component.
	 */
	public static GridBagConstraints newGridBagConstraints() {
		GridBagConstraints gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.weighty = 0;
		gridBagConstraints.ipady = 10;
		return gridBagConstraints;
	}

	public static Image getImage(String filename) {
		try {
			// Paths are resolved through the class's resource lookup, so a leading "/" means the
			// classpath root. An IOException is printed and EMPTY_IMAGE is returned.
			return ImageIO.read(KUiutils.class.getResource(filename));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return EMPTY_IMAGE;
	}

	public static ImageIcon getImageIcon(String filename) {
		Image image = getImage(filename);
		// Always 16x16 with area-averaging scaling; use the three-argument overload for other
		// sizes.
		return new ImageIcon(
				image.getScaledInstance(16, 16, Image.SCALE_AREA_AVERAGING));
	}

	public static ImageIcon getImageIcon(String filename, int width, int height) {
		Image image = getImage(filename);
		return new ImageIcon(image.getScaledInstance(width, height,
				Image.SCALE_AREA_AVERAGING));
	}

	public static ImageIcon getFileIcon() {
		return getImageIcon("/icons/document.png");
	}

	public static Image getLogo() {
		return getImage("/icons/logo-32.png");
	}

	public static ImageIcon getDirectoryIcon() {
		return getImageIcon("/icons/directory.png");
	}

	public static ImageIcon getReturnIcon() {
		return getImageIcon("/icons/undo.png");
	}

	public static ImageIcon getBucketIcon() {
		return getImageIcon("/icons/bucket.png");
	}

	/**
	 * All three message methods use no parent, so the dialog is centred on screen. This one uses
	 * the warning icon.
	 */
	public static void alert(String message) {
		JOptionPane.showMessageDialog(null, message, "Warning",
				JOptionPane.WARNING_MESSAGE);
	}

	public static void success(String message) {
		JOptionPane.showMessageDialog(null, message, "Success",
				JOptionPane.PLAIN_MESSAGE);
	}

	public static void showError(String message) {
		// Titled "Info" but shown with the error icon.
		JOptionPane.showMessageDialog(null, message, "Info",
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * 确认对话框
	 * 
	 * @param title
	 * @param message
	 * @return true if the user chose yes
	 */
	public static boolean confirm(String title, String message) {
		// Closing the dialog without choosing returns CLOSED_OPTION, which counts as no.
		return JOptionPane.showConfirmDialog(null, message, title,
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}
}

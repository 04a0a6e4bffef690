/*
 * Shows the logo image, requested from KUiutils at 180 by 40 pixels, in a transparent panel for
 * the navigation column.
 */
package com.melsatix.s3.ks3.explorer.app.frames.main.navigation;

import com.melsatix.s3.ks3.explorer.compent.KUiutils;

import javax.swing.JLabel;
import javax.swing.JPanel;

//左侧导航栏 logo显示
public class LogoPanel extends JPanel {


    public LogoPanel() {
        JLabel imageLabel = new JLabel(KUiutils.getImageIcon("/icons/logo-zh.png", 180, 40));
        add(imageLabel);
        setOpaque(false);
    }
}

/*
 * A password field styled like KFishInput. It is fixed at CONTROL_DIMENSION, non-opaque, with a
 * white border, text and caret, and it switches text and caret to PINK on Linux.
 */
package com.melsatix.s3.ks3.explorer.app.themes.fish;

import com.melsatix.s3.ks3.explorer.app.themes.AppColors;
import com.melsatix.s3.ks3.explorer.compent.KUiutils;

import java.awt.Color;

import javax.swing.JPasswordField;
import javax.swing.border.LineBorder;

public class KFishPassword extends JPasswordField {
    public KFishPassword() {
        KUiutils.setFixedSize(this, KFishStyles.CONTROL_DIMENSION);
        this.setBorder(new LineBorder(Color.WHITE, 1));
        this.setOpaque(false);
        this.setForeground(Color.WHITE);
        this.setBackground(AppColors.PINK);
        this.setFont(KUiutils.INPUT_FONT);
        this.setCaretColor(Color.WHITE);
        // This runs after the white settings, so on Linux the PINK values win.
        if (KUiutils.isLinux()) {
            this.setForeground(AppColors.PINK);
            this.setCaretColor(AppColors.PINK);
        }
    }
}

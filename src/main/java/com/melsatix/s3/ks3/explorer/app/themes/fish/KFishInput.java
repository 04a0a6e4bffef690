/*
 * A placeholder text field with a transparent background, white border, white text and white
 * caret. Preferred, maximum and minimum sizes are all set to CONTROL_DIMENSION, which pins it at
 * 360 by 40. On Linux the text and caret turn PINK, while the placeholder stays white.
 */
package com.melsatix.s3.ks3.explorer.app.themes.fish;

import com.melsatix.s3.ks3.explorer.app.themes.AppColors;
import com.melsatix.s3.ks3.explorer.compent.KTextField;
import com.melsatix.s3.ks3.explorer.compent.KUiutils;

import java.awt.Color;

import javax.swing.border.LineBorder;

public class KFishInput extends KTextField {
    public KFishInput(String placeHolder) {
        this.setPlaceholder(placeHolder);
        this.setPlaceholderColor(Color.WHITE);
        this.setPreferredSize(KFishStyles.CONTROL_DIMENSION);
        this.setMaximumSize(KFishStyles.CONTROL_DIMENSION);
        this.setMinimumSize(KFishStyles.CONTROL_DIMENSION);
        this.setBorder(new LineBorder(Color.WHITE, 1));
        // Non-opaque, so the parent's background shows through, which is what the white text is
        // drawn against.
        this.setOpaque(false);
        this.setForeground(Color.WHITE);
        this.setFont(KUiutils.INPUT_FONT);
        this.setCaretColor(Color.WHITE);
        // This override comes after the white defaults so it replaces them on Linux only.
        if (KUiutils.isLinux()) {
            this.setForeground(AppColors.PINK);
            this.setCaretColor(AppColors.PINK);
        }

    }
}

/*
 * A white-text label pinned at 360 by 40 with the input font. The text constructor delegates to
 * the no-argument one, so styling is applied before the text is set.
 */
package com.melsatix.s3.ks3.explorer.app.themes.fish;

import com.melsatix.s3.ks3.explorer.compent.KUiutils;

import java.awt.Color;

import javax.swing.JLabel;

public class KFishLabel extends JLabel{

    public KFishLabel(String text) {
        this();
        this.setText(text);
    }

    public KFishLabel() {
        this.setPreferredSize(KFishStyles.CONTROL_DIMENSION);
        this.setMaximumSize(KFishStyles.CONTROL_DIMENSION);
        this.setMinimumSize(KFishStyles.CONTROL_DIMENSION);
        this.setForeground(Color.WHITE);
        this.setFont(KUiutils.INPUT_FONT);
    }
}

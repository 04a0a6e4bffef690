/*
 * A white, opaque button with a 1-pixel white border and the login font. It is fixed by
 * KUiutils.setFixedSize to CONTROL_DIMENSION (360 by 40), so all such buttons share one size.
 */
package com.melsatix.s3.ks3.explorer.app.themes.fish;

import com.melsatix.s3.ks3.explorer.compent.KUiutils;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.border.LineBorder;

/**
 * 样式和初始化配置统一
 * 统一风格按钮
 *
 */
public class KFishButton extends JButton{
    public KFishButton(String text) {
        super(text);
        this.setBackground(Color.WHITE);
        // Opaque so the white background is actually filled behind the text.
        this.setOpaque(true);
        KUiutils.setFixedSize(this, KFishStyles.CONTROL_DIMENSION);
        //白色边框
        this.setBorder(new LineBorder(Color.WHITE, 1));
        this.setFont(KUiutils.loginFont);
    }
}

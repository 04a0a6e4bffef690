/*
 * Makes a flat white button in the login font whose white one-pixel border blends with its
 * background, so no outline shows.
 */
package com.melsatix.s3.ks3.explorer.app.themes.tuna;

import com.melsatix.s3.ks3.explorer.compent.KUiutils;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.border.LineBorder;

public class TunaInlineButton extends JButton {

	public TunaInlineButton(String text) {
		super(text);
		setBackground(Color.WHITE);
		setOpaque(true);
		setBorder(new LineBorder(Color.WHITE, 1));//没有边框
		setFont(KUiutils.loginFont);
	}

}

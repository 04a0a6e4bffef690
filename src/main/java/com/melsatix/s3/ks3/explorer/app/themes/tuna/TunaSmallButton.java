/*
 * Makes a TunaInlineButton with the default font, a white one-pixel outline around 2 pixels of
 * vertical and 6 of horizontal padding, and an optional icon.
 */
package com.melsatix.s3.ks3.explorer.app.themes.tuna;

import com.melsatix.s3.ks3.explorer.compent.KUiutils;

import java.awt.Color;

import javax.swing.ImageIcon;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * 小号的TunaInlineButton, 可带图标
 */
public class TunaSmallButton extends TunaInlineButton {

	public TunaSmallButton(String text) {
		super(text);
		setFont(KUiutils.defaultFont);
		setBorder(new CompoundBorder(new LineBorder(Color.WHITE, 1), new EmptyBorder(2, 6, 2, 6)));
	}

	public TunaSmallButton(ImageIcon icon, String text) {
		this(text);
		setIcon(icon);
	}
}

/*
 * Text field that returns its text trimmed and paints a placeholder hint while it is empty.
 */
package com.melsatix.s3.ks3.explorer.compent;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JTextField;

public class KTextField extends JTextField {

	private String placeholder;
	private Color placeholderColor;

	@Override
	public String getText() {
		// paintComponent also uses this trimmed value, so text made only of spaces counts as empty
		// and the placeholder is drawn over it.
		return super.getText() != null ? super.getText().trim() : null;
	}

	/**
	 * Draws the placeholder text while the field is empty.
	 */
	@Override
	protected void paintComponent(Graphics pG) {
		super.paintComponent(pG);

		if (StringUtils.isBlank(placeholder) || getText().length() > 0) {
			return;
		}

		Graphics2D g = (Graphics2D) pG;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(getPlaceholderColor());
		g.setFont(getFont());
		// The x position is 5px past the left inset. The baseline is the max ascent plus the top
		// inset plus a third of the spare height, which puts the hint a little above centre.
		g.drawString(placeholder, getInsets().left + 5, pG.getFontMetrics()
				.getMaxAscent()
				+ getInsets().top
				+ (getHeight() - pG.getFontMetrics().getHeight()) / 3);

	}

	public Color getPlaceholderColor() {
		// Without an explicit colour, the hint uses the field's disabled-text colour.
		if (placeholderColor == null)
			return getDisabledTextColor();
		return placeholderColor;
	}

	public void setPlaceholderColor(Color placeholderColor) {
		this.placeholderColor = placeholderColor;
	}

	public String getPlaceholder() {
		return placeholder;
	}

	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}
}

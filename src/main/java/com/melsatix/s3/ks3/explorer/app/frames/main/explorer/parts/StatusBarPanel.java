/*
 * Builds a one-row status strip with a region label followed by an info label, both in white,
 * whose text is set by callers through the getters. The two labels share one GridBagConstraints
 * with gridx RELATIVE, so each one is placed after the previous one. The region label gets weightx
 * 0 and the info label weightx 1, so any extra width goes to the info label.
 */
package com.melsatix.s3.ks3.explorer.app.frames.main.explorer.parts;

import com.melsatix.s3.ks3.explorer.compent.KUiutils;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class StatusBarPanel extends JPanel {

	private JLabel regionLabel;
	private JLabel infoLabel;

	public StatusBarPanel() {
		GridBagLayout layout = new GridBagLayout();
		this.setLayout(layout);
		this.setOpaque(false);

		final GridBagConstraints gbc = KUiutils.newGridBagConstraints();
		gbc.gridx = GridBagConstraints.RELATIVE;
		gbc.anchor = GridBagConstraints.WEST;

		this.buildRegionLabel(layout, gbc);
		this.buildInfoLabel(layout, gbc);
	}

	private void buildRegionLabel(GridBagLayout layout, GridBagConstraints gbc) {
		regionLabel = new JLabel();
		regionLabel.setOpaque(false);
		regionLabel.setForeground(Color.WHITE);

		// The weight is set on the shared constraints before they are applied, since
		// buildInfoLabel changes the same object next.
		gbc.weightx = 0;		
		this.add(regionLabel);
		layout.setConstraints(regionLabel, gbc);
	}

	private void buildInfoLabel(GridBagLayout layout, GridBagConstraints gbc) {
		infoLabel = new JLabel();
		// The 10-pixel left padding separates the info text from the region text.
		infoLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
		infoLabel.setForeground(Color.WHITE);		
		this.add(infoLabel);
		gbc.weightx = 1;		
		layout.setConstraints(infoLabel, gbc);
	}

	public JLabel getRegionLabel() {
		return regionLabel;
	}

	public JLabel getInfoLabel() {
		return infoLabel;
	}

}

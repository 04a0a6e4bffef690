/*
 * Transparent title panel that stacks a 100x100 logo above a 300x60 wordmark, each anchored to the
 * top of its grid cell with fixed top spacing.
 */
package com.melsatix.s3.ks3.explorer.app.components;

import com.melsatix.s3.ks3.explorer.compent.KUiutils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 系统的title
 */
public class FixedHeader extends JPanel {

  public FixedHeader() {
    setOpaque(false);
    JLabel logoImage = new JLabel(KUiutils.getImageIcon("/icons/logo.png", 100, 100));
    add(logoImage);
    JLabel explorerImage = new JLabel(KUiutils.getImageIcon("/icons/logo-wz.png", 300, 60));
    add(explorerImage);
    // GridBagLayout.setConstraints stores a copy of the constraints, so the one constraints object
    // can be edited and reused for the second image without changing the first.
    GridBagLayout gridBagLayout = new GridBagLayout();
    GridBagConstraints c = KUiutils.newGridBagConstraints();
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.NORTH;
    c.insets = new Insets(20, 0, 0, 0);
    c.weighty = 0;
    gridBagLayout.setConstraints(logoImage, c);
    c.gridy = 1;
    c.insets = new Insets(15, 0, 0, 0);
    gridBagLayout.setConstraints(explorerImage, c);
    // The images were added before this layout was installed; they are laid out with the
    // constraints registered above.
    setLayout(gridBagLayout);
  }

}

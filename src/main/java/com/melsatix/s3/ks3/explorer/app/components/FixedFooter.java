/*
 * White label that shows the version string read from settings, drawn in the shared big font.
 */
package com.melsatix.s3.ks3.explorer.app.components;

import com.melsatix.s3.ks3.explorer.compent.KUiutils;
import com.melsatix.s3.ks3.explorer.services.SettingService;

import java.awt.Color;

import javax.swing.JLabel;

public class FixedFooter extends JLabel {

  public FixedFooter() {
    setText(SettingService.getVersion());
    this.setForeground(Color.WHITE);
    this.setFont(KUiutils.bigFont);
  }
}

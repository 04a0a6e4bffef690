/*
 * Frame that behaves as a KFrame but paints its content pane with the application's gray
 * background color.
 */
package com.melsatix.s3.ks3.explorer.app.components;

import com.melsatix.s3.ks3.explorer.app.themes.AppColors;
import com.melsatix.s3.ks3.explorer.compent.KFrame;

public class FixedFrame extends KFrame {

  public FixedFrame() {
    super();
    this.getContentPane().setBackground(AppColors.BG_GRAY);
  }

}

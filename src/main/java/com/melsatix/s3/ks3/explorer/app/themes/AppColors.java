/*
 * Shared RGB colors for the UI. PINK also serves as the text and caret color of fish inputs on
 * Linux.
 */
package com.melsatix.s3.ks3.explorer.app.themes;

import java.awt.Color;

/**
 * Description: UI基本色
 *
 */
public class AppColors {
    public static final Color PINK = new Color(254, 68, 68);
    public static final Color BLUE = new Color(58, 165, 240);
    public static final Color DARK_BLUE = new Color(0, 136, 255);
    public static final Color BG_GRAY = new Color(27, 51, 65);
}

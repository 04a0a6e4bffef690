/*
 * Shared sizes and colors for fish-style controls. CONTROL_DIMENSION (360 by 40) sizes the
 * buttons, inputs, labels and password fields, and the bucket colors set normal and selected
 * appearance.
 */
package com.melsatix.s3.ks3.explorer.app.themes.fish;

import java.awt.Color;
import java.awt.Dimension;

/**
 * Description: 仿fish ui的公共组件样式
 *
 */
public class KFishStyles {
    //输入框、按钮的大小
    public static final Dimension CONTROL_DIMENSION = new Dimension(360, 40);
    //输入框、按钮的大小(仅占一行)
    public static final Dimension ONE_COLUMN = new Dimension(170, 40);
    /**
     * Bucket entries use gray text normally and white text when selected.
     */
    public static final Color BUCKET_FOREGROUND_COLOR = new Color(102, 102, 102);
    public static final Color BUCKET_FOREGROUND_SELECTED_COLOR = Color.WHITE;
    public static final Color BUCKET_BACKGROUND_COLOR = new Color(44, 44, 44);
    /**
     * The selected background (37) is slightly darker than the normal one (44), so the selected
     * bucket stands out.
     */
    public static final Color BUCKET_BACKGROUND_SELECTED_COLOR = new Color(37, 37, 37);
    public static final Color LIGHT_GRAY = new Color(233, 233, 236);
}

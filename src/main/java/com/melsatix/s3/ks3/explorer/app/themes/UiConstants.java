package com.melsatix.s3.ks3.explorer.app.themes;

/**
 * Description: fish界面用的参数
 *
 */
public class UiConstants {
    //线的高度
    public static final int LINE_HEIGHT = 32;
}

/*
 * Flattens the tab pane: tab titles get wider padding, the selected tab and the content area get
 * no extra inset, and tabs are plain filled rectangles with both border painters left empty.
 */
package com.melsatix.s3.ks3.explorer.app.themes.fish;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * 任务列表的扁平标签页: 选中的标签为白底, 其余为浅灰底, 不画边框
 */
public class KFishTabbedPaneUI extends BasicTabbedPaneUI {

    @Override
    protected void installDefaults() {
        super.installDefaults();
        // These run after the superclass defaults so they replace the insets it loaded: 6 pixels
        // above and below each title and 20 pixels left and right.
        tabInsets = new Insets(6, 20, 6, 20);
        selectedTabPadInsets = new Insets(0, 0, 0, 0);
        contentBorderInsets = new Insets(0, 0, 0, 0);
    }

    @Override
    protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h,
            boolean isSelected) {
        g.setColor(isSelected ? Color.WHITE : KFishStyles.LIGHT_GRAY);
        g.fillRect(x, y, w, h);
    }

    @Override
    protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h,
            boolean isSelected) {
    }

    @Override
    protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
    }
}

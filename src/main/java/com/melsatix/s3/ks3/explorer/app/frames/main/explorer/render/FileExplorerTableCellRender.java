/*
 * Draws Icon cell values as icons with no text, and every other value as plain text.
 */
package com.melsatix.s3.ks3.explorer.app.frames.main.explorer.render;

import javax.swing.Icon;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * 文件列表的单元格: 第一列的图标显示为图标, 其余列显示为文字
 */
public class FileExplorerTableCellRender extends DefaultTableCellRenderer {

    @Override
    protected void setValue(Object value) {
        if (value instanceof Icon) {
            setIcon((Icon) value);
            setText("");
        } else {
            // One renderer paints every cell, so an icon left over from the previous cell is
            // cleared here.
            setIcon(null);
            super.setValue(value);
        }
    }
}

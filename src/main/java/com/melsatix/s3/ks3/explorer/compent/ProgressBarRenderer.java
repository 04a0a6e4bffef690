/*
 * Renders a progress column cell by reusing one progress bar that runs from 0 to 100 and prints
 * its percentage.
 */
package com.melsatix.s3.ks3.explorer.compent;

import java.awt.Component;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * 任务队列的进度列, 以进度条显示任务的百分比
 */
public class ProgressBarRenderer extends JProgressBar implements TableCellRenderer {

    public ProgressBarRenderer() {
        super(0, 100);
        setStringPainted(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        // A value that is not an Integer, including null, shows as 0; the bar's model clamps
        // numbers outside 0 to 100.
        setValue(value instanceof Integer ? (Integer) value : 0);
        return this;
    }
}

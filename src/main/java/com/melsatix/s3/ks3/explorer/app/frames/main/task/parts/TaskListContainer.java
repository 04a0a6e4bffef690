/*
 * Wraps one transfer-queue table in a panel that stacks a QueueOperationPanel above a scrollable
 * view of that table. It uses a GridBagLayout where the operation panel keeps its natural height
 * and the scroll pane absorbs all leftover height. One GridBagConstraints object is reused for
 * both children and changed between the two setConstraints calls.
 */
package com.melsatix.s3.ks3.explorer.app.frames.main.task.parts;

import com.melsatix.s3.ks3.explorer.compent.KUiutils;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class TaskListContainer extends JPanel{
    private QueueOperationPanel operationPanel;
    private JTable dataTable;

    public TaskListContainer(JTable dataTable){
        this.dataTable = dataTable;
        operationPanel = new QueueOperationPanel(dataTable);
        //init
        GridBagLayout layout = new GridBagLayout();
        this.setLayout(layout);
        GridBagConstraints gbc = KUiutils.newGridBagConstraints();
        //add menu
        this.add(operationPanel);
        //add data table.
        JScrollPane scrollDataTablePane = new JScrollPane(dataTable);
        // The viewport is painted white so the area below the last row matches the table instead
        // of showing the default panel color.
        scrollDataTablePane.getViewport().setBackground(Color.WHITE);
        this.add(scrollDataTablePane);
        //add to layout
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.weightx = 1;
        gbc.weighty = 0;
        // Leaves a 10-pixel gap between the operation panel and the table.
        gbc.insets = new Insets(0, 0, 10, 0);
        // GridBagLayout.setConstraints stores a copy, so changing gbc afterwards does not alter
        // the operation panel's constraints.
        layout.setConstraints(operationPanel, gbc);
        // With weighty 1 here and 0 above, all extra vertical space goes to the scroll pane.
        gbc.weighty = 1;
        gbc.insets = KUiutils.createEmptyInsets();
        layout.setConstraints(scrollDataTablePane, gbc);
    }
}

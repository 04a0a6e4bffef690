/*
 * Lays out the task manager tab as a column. The task list sits on top and stretches to take all
 * spare height, and a status bar row sits below it. Both children share one constraints object,
 * which is edited between the two build steps. Getters give other code access to both parts.
 */
package com.melsatix.s3.ks3.explorer.app.frames.main.task;

import com.melsatix.s3.ks3.explorer.app.frames.main.task.parts.StatusBarPanel;
import com.melsatix.s3.ks3.explorer.app.frames.main.task.parts.TaskListPanel;
import com.melsatix.s3.ks3.explorer.compent.KUiutils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

//任务管理tab
public class TaskPanel extends JPanel {
    private TaskListPanel taskListPanel;
    private StatusBarPanel statusBarPanel;

    public TaskPanel() {
        GridBagLayout layout = new GridBagLayout();
        setLayout(layout);
        setOpaque(false);
        GridBagConstraints gbc = KUiutils.newGridBagConstraints();
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weightx = 1.0;

        buildTaskListPanel(layout, gbc);
        buildStatusBarPanel(layout, gbc);
    }

    private void buildTaskListPanel(GridBagLayout layout, GridBagConstraints gbc) {
        taskListPanel = new TaskListPanel();
        add(taskListPanel);
        // Weighty 1.0 gives all extra height to the list, and fill BOTH stretches it across the
        // width and down the height.
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        layout.setConstraints(taskListPanel, gbc);
    }

    private void buildStatusBarPanel(GridBagLayout layout, GridBagConstraints gbc) {
        statusBarPanel = new StatusBarPanel();
        statusBarPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        add(statusBarPanel);
        // Only weighty is reset here, so the status bar keeps fill BOTH from the previous step and
        // is stretched across its row. The 10 pixel empty left border keeps its labels off the
        // edge.
        gbc.weighty = 0.0;
        layout.setConstraints(statusBarPanel, gbc);
    }

    public StatusBarPanel getStatusBarPanel() {
        return statusBarPanel;
    }

    public TaskListPanel getTaskListPanel() {
        return taskListPanel;
    }
}

/*
 * Builds the status row under the task list. Four white labels show upload count, upload speed,
 * download count and download speed from left to right, followed by an empty filler label. The
 * labels start with no text, and the getters expose them so other code can fill in the numbers.
 * All five labels share one constraints object, which is edited between the build steps.
 */
package com.melsatix.s3.ks3.explorer.app.frames.main.task.parts;

import com.melsatix.s3.ks3.explorer.compent.KUiutils;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

//任务管理tab 底部显示上传、下载的任务数量和文件速度信息
public class StatusBarPanel extends JPanel {
    private JLabel lblUploadQueue;
    private JLabel lblUploadSpeed;
    private JLabel lblDownloadQueue;
    private JLabel lblDownloadSpeed;
    private JLabel emptyLabel;

    public StatusBarPanel() {
        GridBagLayout layout = new GridBagLayout();
        setLayout(layout);
        setOpaque(false);

        GridBagConstraints gbc = KUiutils.newGridBagConstraints();
        // RELATIVE gridx places each label to the right of the previous one. Fill NONE and weightx
        // 0 keep every label at its preferred width, anchored west, with a 10 pixel gap on its
        // right.
        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 0;
        gbc.insets = new Insets(0, 0, 0, 10);

        buildLblUploadQueue(layout, gbc);
        buildLblUploadSpeed(layout, gbc);

        buildLblDownloadQueue(layout, gbc);
        buildLblDownloadSpeed(layout, gbc);

        buildLblEmpty(layout, gbc);
    }

    private void buildLblUploadQueue(GridBagLayout layout, GridBagConstraints gbc) {
        lblUploadQueue = new JLabel();
        lblUploadQueue.setForeground(Color.WHITE);
        add(lblUploadQueue);
        layout.setConstraints(lblUploadQueue, gbc);
    }

    private void buildLblUploadSpeed(GridBagLayout layout, GridBagConstraints gbc) {
        lblUploadSpeed = new JLabel();
        lblUploadSpeed.setForeground(Color.WHITE);
        add(lblUploadSpeed);
        layout.setConstraints(lblUploadSpeed, gbc);
    }

    private void buildLblDownloadQueue(GridBagLayout layout, GridBagConstraints gbc) {
        lblDownloadQueue = new JLabel();
        lblDownloadQueue.setForeground(Color.WHITE);
        add(lblDownloadQueue);
        layout.setConstraints(lblDownloadQueue, gbc);

    }

    private void buildLblDownloadSpeed(GridBagLayout layout, GridBagConstraints gbc) {
        lblDownloadSpeed = new JLabel();
        lblDownloadSpeed.setForeground(Color.WHITE);
        add(lblDownloadSpeed);
        // Download speed gets a wider 30 pixel right gap, which sets the four labels apart from
        // the filler. The insets go back to 10 afterwards, so the filler label starts from the
        // usual gap.
        gbc.insets = new Insets(0, 0, 0, 30);
        layout.setConstraints(lblDownloadSpeed, gbc);
        gbc.insets = new Insets(0, 0, 0, 10);
    }

    private void buildLblEmpty(GridBagLayout layout, GridBagConstraints gbc) {
        emptyLabel = new JLabel();
        add(emptyLabel);
        // The filler is the only component with weightx above zero, so it takes all spare width
        // and keeps the four labels packed to the left. REMAINDER makes it the last cell of the
        // row.
        gbc.weightx = 1.0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(emptyLabel, gbc);
    }

    public JLabel getLblUploadQueue() {
        return lblUploadQueue;
    }

    public JLabel getLblDownloadSpeed() {
        return lblDownloadSpeed;
    }

    public JLabel getLblDownloadQueue() {
        return lblDownloadQueue;
    }

    public JLabel getLblUploadSpeed() {
        return lblUploadSpeed;
    }
}

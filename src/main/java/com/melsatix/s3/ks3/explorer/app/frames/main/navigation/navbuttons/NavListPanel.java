/*
 * Shows the two navigation buttons that switch the main frame between the file explorer view and
 * the task manager view. Each button's listener asks the shared DataHolder's main frame to show
 * its view. It then recolours both buttons, so the clicked one looks selected and the other looks
 * idle. Both buttons share one set of constraints and are stacked vertically. The getters expose
 * the buttons to other code.
 */
package com.melsatix.s3.ks3.explorer.app.frames.main.navigation.navbuttons;

import com.melsatix.s3.ks3.explorer.app.components.DataHolder;
import com.melsatix.s3.ks3.explorer.app.themes.AppColors;
import com.melsatix.s3.ks3.explorer.app.themes.fish.KFishSmallButton;
import com.melsatix.s3.ks3.explorer.compent.KUiutils;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

//左侧导航文件浏览和任务管理列表按钮
public class NavListPanel extends JPanel {
    private JButton btnShowFileExplorer;
    private JButton btnShowTaskPanel;

    /**
     * getMainFrame is called inside each listener rather than here, so the frame is looked up at
     * the moment a button is pressed.
     */
    private DataHolder dataHolder = DataHolder.getInstance();

    public NavListPanel() {
        setOpaque(false);
        GridBagLayout layout = new GridBagLayout();

        setLayout(layout);

        GridBagConstraints gbc = KUiutils.newGridBagConstraints();
        gbc.gridy = GridBagConstraints.RELATIVE;
        // The 10 pixel bottom inset separates the two stacked buttons. RELATIVE gridy places the
        // second button below the first.
        gbc.insets = new Insets(0, 0, 10, 0);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.NORTH;

        buildShowFileExplorerBtn(layout, gbc);
        buildShowTaskPanelBtn(layout, gbc);
    }

    private void buildShowFileExplorerBtn(GridBagLayout layout, GridBagConstraints gbc) {
        btnShowFileExplorer = new KFishSmallButton(Color.WHITE, AppColors.BLUE, AppColors.DARK_BLUE);
        btnShowFileExplorer.setText("文件浏览");
        // This listener uses btnShowTaskPanel, which is only assigned in buildShowTaskPanelBtn;
        // that works because clicks arrive after the constructor has built both buttons.
        btnShowFileExplorer.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dataHolder.getMainFrame().showExplorerPanel();

                // The selected look is a BG_GRAY background with white text, and the idle look is
                // a gray background with black text. The task button's listener applies the same
                // pair the other way round, so exactly one button looks selected after any click.
                btnShowFileExplorer.setBackground(AppColors.BG_GRAY);
                btnShowFileExplorer.setForeground(Color.WHITE);
                btnShowTaskPanel.setForeground(Color.BLACK);
                btnShowTaskPanel.setBackground(Color.GRAY);
            }
        });

        add(btnShowFileExplorer);
        layout.setConstraints(btnShowFileExplorer, gbc);
    }

    private void buildShowTaskPanelBtn(GridBagLayout layout, GridBagConstraints gbc) {
        btnShowTaskPanel = new KFishSmallButton(Color.WHITE, AppColors.BLUE, AppColors.DARK_BLUE);
        btnShowTaskPanel.setText("任务管理");
        btnShowTaskPanel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dataHolder.getMainFrame().showTaskPanel();

                // This mirrors the explorer listener. This button takes the selected colours and
                // the explorer button goes back to gray with black text.
                btnShowTaskPanel.setBackground(AppColors.BG_GRAY);
                btnShowTaskPanel.setForeground(Color.WHITE);
                btnShowFileExplorer.setForeground(Color.BLACK);
                btnShowFileExplorer.setBackground(Color.GRAY);
            }
        });

        add(btnShowTaskPanel);
        layout.setConstraints(btnShowTaskPanel, gbc);
    }

    public JButton getBtnShowFileExplorer() {
        return btnShowFileExplorer;
    }

    public JButton getBtnShowTaskPanel() {
        return btnShowTaskPanel;
    }
}

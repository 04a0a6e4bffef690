/*
 * Holds the settings button shown at the bottom of the navigation column; clicking it opens the
 * settings panel.
 */
package com.melsatix.s3.ks3.explorer.app.frames.main.navigation;

import com.melsatix.s3.ks3.explorer.app.frames.main.dialogs.SettingsPanel;
import com.melsatix.s3.ks3.explorer.app.themes.tuna.TunaSmallButton;
import com.melsatix.s3.ks3.explorer.compent.KUiutils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class ToolBarButtonPanel extends JPanel {

    private JButton btnSetting;

    public ToolBarButtonPanel() {
        GridBagLayout layout = new GridBagLayout();
        setLayout(layout);
        setOpaque(false);

        // The constraints are used as they come from KUiutils, because this panel has only one
        // child.
        GridBagConstraints gbc = KUiutils.newGridBagConstraints();
        buildSettingButton(layout, gbc);
    }

    private void buildSettingButton(GridBagLayout layout, GridBagConstraints gbc) {
        btnSetting = new TunaSmallButton("设置");

        btnSetting.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A new SettingsPanel is built and shown on each click, and this class keeps no
                // reference to it afterwards.
                SettingsPanel settingsPanel = new SettingsPanel();
                settingsPanel.showPanel();
            }
        });

        add(btnSetting);
        layout.setConstraints(btnSetting, gbc);
    }
}

/*
 * Builds the left navigation column as a transparent panel that stacks three parts top to bottom
 * with GridBagLayout: the logo, the navigation buttons and the settings toolbar. One constraints
 * object passes through the three build methods in order. Each method changes only the fields it
 * needs before it registers its child. GridBagLayout stores a copy of the constraints on
 * setConstraints, so later edits do not reach children already placed. The getters hand the logo
 * and button panels to other code.
 */
package com.melsatix.s3.ks3.explorer.app.frames.main.navigation;

import com.melsatix.s3.ks3.explorer.app.frames.main.navigation.navbuttons.NavListPanel;
import com.melsatix.s3.ks3.explorer.compent.KUiutils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

//左侧导航栏
public class NavigationPanel extends JPanel {

    private LogoPanel logoPanel;
    private NavListPanel navListPanel;
    private ToolBarButtonPanel toolBarButtonPanel;

    public NavigationPanel() {
        setOpaque(false);

        GridBagLayout layout = new GridBagLayout();
        setLayout(layout);

        GridBagConstraints gbc = KUiutils.newGridBagConstraints();
        // RELATIVE gridy puts each added child in the row below the previous one, which gives a
        // single column.
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(10, 10, 10, 10);

        buildLogoPanel(layout, gbc);
        buildNavListPanel(layout, gbc);
        buildToolBarButtonPanel(layout, gbc);
    }

    private void buildLogoPanel(GridBagLayout layout, GridBagConstraints gbc) {
        logoPanel = new LogoPanel();
        add(logoPanel);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTH;
        layout.setConstraints(logoPanel, gbc);
    }

    private void buildNavListPanel(GridBagLayout layout, GridBagConstraints gbc) {
        navListPanel = new NavListPanel();
        add(navListPanel);
        // The button list is the only child with weighty above zero, so it takes all spare height
        // and pushes the toolbar to the bottom.
        gbc.weighty = 1.0;
        layout.setConstraints(navListPanel, gbc);
    }

    private void buildToolBarButtonPanel(GridBagLayout layout, GridBagConstraints gbc) {
        toolBarButtonPanel = new ToolBarButtonPanel();
        add(toolBarButtonPanel);
        // This resets the weighty of 1.0 left by the previous step, so the toolbar keeps only its
        // preferred height.
        gbc.weighty = 0;
        layout.setConstraints(toolBarButtonPanel, gbc);
    }

    public LogoPanel getLogoPanel() {
        return logoPanel;
    }

    public NavListPanel getNavListPanel() {
        return navListPanel;
    }
}

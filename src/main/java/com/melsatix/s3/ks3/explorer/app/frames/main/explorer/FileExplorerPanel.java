/*
 * Stacks four sub-panels in one column (tool bar, button bar, explorer, status bar), one per row,
 * in a GridBagLayout. A single GridBagConstraints object is shared and changed by each build
 * method before it is registered. Because fill, insets and weighty carry over to later rows, the
 * order of the build calls matters. The getters hand the created children to other code.
 */
package com.melsatix.s3.ks3.explorer.app.frames.main.explorer;

import com.melsatix.s3.ks3.explorer.app.frames.main.explorer.parts.ButtonBarPanel;
import com.melsatix.s3.ks3.explorer.app.frames.main.explorer.parts.ExplorerPanel;
import com.melsatix.s3.ks3.explorer.app.frames.main.explorer.parts.StatusBarPanel;
import com.melsatix.s3.ks3.explorer.app.frames.main.explorer.parts.ToolBarPanel;
import com.melsatix.s3.ks3.explorer.compent.KUiutils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

public class FileExplorerPanel extends JPanel {

    private ToolBarPanel toolBarPanel;
    private ButtonBarPanel buttonBarPanel;
    private ExplorerPanel explorerPanel;
    private StatusBarPanel statusBarPanel;

    public FileExplorerPanel() {

        GridBagLayout layout = new GridBagLayout();
        setLayout(layout);
        setOpaque(false);

        GridBagConstraints gbc = KUiutils.newGridBagConstraints();
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weighty = 0;
        gbc.weightx = 1;

        // The call order is the row order, since gridy is RELATIVE, and each call starts from the
        // constraint values the previous call left behind.
        buildToolBarPanel(layout, gbc);
        buildButtonBarPanel(layout, gbc);
        buildExplorerPanel(layout, gbc);
        buildStatusBarPanel(layout, gbc);

    }
    private void buildToolBarPanel(GridBagLayout layout, GridBagConstraints gbc){
        toolBarPanel = new ToolBarPanel();
        add(toolBarPanel);

        gbc.fill = GridBagConstraints.HORIZONTAL;
        // 加一点空白
        gbc.insets = new Insets(10, 0, 0, 0);
        // GridBagLayout.setConstraints stores a copy, so changing gbc afterwards does not affect
        // the tool bar.
        layout.setConstraints(toolBarPanel, gbc);
        // Clears the 10 px top gap again so only the tool bar row gets it.
        gbc.insets = KUiutils.createEmptyInsets();
    }

    private void buildButtonBarPanel(GridBagLayout layout, GridBagConstraints gbc){
        buttonBarPanel = new ButtonBarPanel();
        add(buttonBarPanel);

        gbc.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(buttonBarPanel, gbc);

    }
    private void buildExplorerPanel(GridBagLayout layout, GridBagConstraints gbc){
        explorerPanel = new ExplorerPanel();
        add(explorerPanel);

        gbc.fill = GridBagConstraints.BOTH;
        // The explorer is the only row with a nonzero vertical weight, so it takes all extra
        // height when the panel grows.
        gbc.weighty = 1;
        layout.setConstraints(explorerPanel, gbc);
    }
    private void buildStatusBarPanel(GridBagLayout layout, GridBagConstraints gbc){
        statusBarPanel = new StatusBarPanel();
        add(statusBarPanel);

        // weighty goes back to 0 so the status bar keeps its preferred height. fill is still BOTH
        // from the explorer row, so it still stretches across the width.
        gbc.weighty = 0;
        gbc.weightx = 1;
        layout.setConstraints(statusBarPanel, gbc);
    }

    public ToolBarPanel getToolBarPanel(){
        return toolBarPanel;
    }
    public ExplorerPanel getExplorerPanel(){
        return explorerPanel;
    }
    public ButtonBarPanel getButtonBarPanel() {
        return buttonBarPanel;
    }
    public StatusBarPanel getStatusBarPanel(){
        return statusBarPanel;
    }

}

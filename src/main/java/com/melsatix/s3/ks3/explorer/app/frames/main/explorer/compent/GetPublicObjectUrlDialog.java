/*
 * A fixed-size 600x200 dialog that shows a public object URL passed in by the caller. The URL sits
 * in a text field that is preselected for copying, under a white hint label on a gray background.
 * The confirm button only closes the window, and nothing is returned to the caller.
 */
package com.melsatix.s3.ks3.explorer.app.frames.main.explorer.compent;

import com.melsatix.s3.ks3.explorer.app.themes.AppColors;
import com.melsatix.s3.ks3.explorer.app.themes.fish.KFishSmallButton;
import com.melsatix.s3.ks3.explorer.compent.KUiutils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class GetPublicObjectUrlDialog extends JDialog {

   private JLabel tipLabel;
    private JTextField objectUrlInput;
    private JButton confirmBtn;

    public GetPublicObjectUrlDialog() {

        Dimension dimension = new Dimension(600, 200);
        KUiutils.setFixedSize(this, dimension);
        KUiutils.placeToCenter(this);
        GridBagLayout layout = new GridBagLayout();
        setLayout(layout);
        getContentPane().setBackground(AppColors.BG_GRAY);
        setTitle("获取外链地址");


        GridBagConstraints gbc = KUiutils.newGridBagConstraints();
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        // All three rows share the 10 px margin on every side.
        gbc.insets = new Insets(10, 10, 10, 10);

        tipLabel = new JLabel("使用Ctrl+C进行复制");
        tipLabel.setForeground(Color.WHITE);
        add(tipLabel);
        layout.setConstraints(tipLabel, gbc);

        objectUrlInput = new JTextField();
        add(objectUrlInput);

        layout.setConstraints(objectUrlInput, gbc);

        confirmBtn = new KFishSmallButton(Color.WHITE, AppColors.BLUE, AppColors.DARK_BLUE);
        confirmBtn.setText("确认");
        confirmBtn.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                // Releases the dialog's window resources; no value is passed back to the caller.
                dispose();
            }
        });
        add(confirmBtn);
        // These changes come after the first two rows were registered, since setConstraints copies
        // the constraints. They make only the button centred at its natural size instead of
        // stretched.
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        layout.setConstraints(confirmBtn, gbc);
    }

    public void showPanel(String url) {
        // The text is set before the dialog is shown, so the field already holds the URL when it
        // becomes visible.
        objectUrlInput.setText(url);
        setVisible(true);
        // Focus and selection are requested after setVisible, so the field is on screen when it
        // takes focus, and Ctrl+C copies the whole URL.
        objectUrlInput.grabFocus();
        objectUrlInput.selectAll();
    }
}

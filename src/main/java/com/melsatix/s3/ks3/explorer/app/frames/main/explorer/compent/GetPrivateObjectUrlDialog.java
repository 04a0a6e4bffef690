/*
 * A panel, shown inside a confirm dialog, that creates a time-limited presigned URL for the object
 * currently selected in the main frame. The top row holds a seconds field (default 60) and a
 * generate button; the second row holds the resulting URL. The button checks the timeout, picks a
 * client by bucket name, calls generatePresignedUrl, and leaves the URL selected for copying. Any
 * caret movement in the timeout field turns the button label back from the copy hint to
 * "generate".
 */
package com.melsatix.s3.ks3.explorer.app.frames.main.explorer.compent;

import com.melsatix.s3.ks3.explorer.app.components.DataHolder;
import com.melsatix.s3.ks3.explorer.app.frames.main.MainFrame;
import com.melsatix.s3.ks3.explorer.app.themes.fish.KFishSmallButton;
import com.melsatix.s3.ks3.explorer.compent.KUiutils;
import com.melsatix.s3.ks3.explorer.services.ServiceFactory;
import com.ksyun.ks3.dto.Bucket;
import com.ksyun.ks3.service.Ks3;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class GetPrivateObjectUrlDialog extends JPanel {

    private JTextField urlInput;
    private JPanel firstRowPanel;

    private DataHolder dataHolder = DataHolder.getInstance();

    public GetPrivateObjectUrlDialog() {
        // Fixed at 400x100 so both rows fit without the dialog resizing.
        Dimension dimension = new Dimension(400, 100);
        KUiutils.setFixedSize(this, dimension);
        GridBagLayout layout = new GridBagLayout();
        setLayout(layout);

        GridBagConstraints gbc = KUiutils.newGridBagConstraints();
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.weightx = 1;

        buildFirstRowPanel(layout, gbc);
        buildUrlInput(layout, gbc);

    }

    /**
     * The dialog's return value is ignored; OK and Cancel both just close it. The blank 1x1
     * transparent image stands in for the default question icon.
     */
    public void showPanel() {
        JOptionPane.showConfirmDialog(null, this, "获取外链地址", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                new ImageIcon(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)));
    }

    private void buildFirstRowPanel(GridBagLayout layout, GridBagConstraints gbc){
        firstRowPanel = new FirstRowPanel();
        add(firstRowPanel);

        layout.setConstraints(firstRowPanel, gbc);
    }
    private void buildUrlInput(GridBagLayout layout, GridBagConstraints gbc){
        urlInput = new JTextField();
        add(urlInput);

        layout.setConstraints(urlInput, gbc);
    }

    /**
     * An inner class, so its listeners can reach urlInput and dataHolder of the enclosing panel.
     */
    private class FirstRowPanel extends JPanel {

        private JLabel tipLabel;
        private final JTextField timeOutInput;
        private JButton btnGenUrl;

        public FirstRowPanel() {

            GridBagLayout layout = new GridBagLayout();
            setLayout(layout);

            GridBagConstraints gbc = KUiutils.newGridBagConstraints();
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridx = GridBagConstraints.RELATIVE;
            // Puts a 10 px gap to the right of each item in the row.
            gbc.insets = new Insets(0,0, 0, 10);

            tipLabel = new JLabel("地址有效期(秒):");
            add(tipLabel);

            layout.setConstraints(tipLabel, gbc);
            // Created before the caret listener is attached, because that listener relabels it.
            btnGenUrl = new KFishSmallButton("生成地址");


            timeOutInput = new JTextField(4);
            timeOutInput.setText("60");
            // Typing or clicking in the field moves the caret, so a copy hint left by an earlier
            // run is replaced as soon as the timeout is edited. The listener is added after
            // setText("60"), so the initial text does not trigger it.
            timeOutInput.addCaretListener(new CaretListener() {
                @Override
                public void caretUpdate(CaretEvent e) {
                    btnGenUrl.setText("生成地址");
                }
            });
            add(timeOutInput);
            // Only the timeout field takes extra width; weightx is reset to 0 so the button stays
            // at its natural size.
            gbc.weightx = 1;
            layout.setConstraints(timeOutInput, gbc);

            gbc.weightx = 0;

            btnGenUrl.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    MainFrame mainFrame = dataHolder.getMainFrame();
                    Bucket selectedBucket = mainFrame.getSelectedBucket();
                    Ks3 client = ServiceFactory.getProperClientByBucketName(selectedBucket.getName());
                    // The 60 is always either overwritten or abandoned by a return. "120" gives
                    // 120 seconds. "0" or "-5" show the alert. "", "abc" or "99999999999" throw
                    // NumberFormatException and show the same alert.
                    int timeout = 60;
                    try {
                        timeout = Integer.valueOf(timeOutInput.getText());
                        if(timeout <= 0) {
                            KUiutils.alert("有效期只能为大于零的正整数");
                            return;
                        }
                    } catch (NumberFormatException e1) {
                        KUiutils.alert("有效期只能为大于零的正整数");
                        return;
                    }
                    String objectKey = mainFrame.getSelectedFileInfo().getFileName();
                    // The third argument is the validity period in seconds, matching the label.
                    String accessUrl = client.generatePresignedUrl(selectedBucket.getName(), objectKey, timeout);
                    urlInput.setText(accessUrl);
                    // Focusing and selecting the whole URL lets a single Ctrl+C copy it, which the
                    // new button label tells the user.
                    urlInput.grabFocus();
                    urlInput.selectAll();
                    btnGenUrl.setText("使用Ctrl+C进行复制");
                }
            });
            add(btnGenUrl);
            layout.setConstraints(btnGenUrl, gbc);
        }

    }

}

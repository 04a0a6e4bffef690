/*
 * Builds the toolbar row with a "Bucket:" label, a combo box over the shared bucket list model, a
 * prefix text field and a search button, laid out left to right. Choosing a bucket loads its files
 * and region through DataManager. Pressing Enter in the field, or clicking the button, stores the
 * field text as the model's prefix and reloads the listing from the start. One GridBagConstraints
 * object is changed by each build method in turn, so settings carry forward and the call order in
 * the constructor decides the layout.
 */
package com.melsatix.s3.ks3.explorer.app.frames.main.explorer.parts;

import com.melsatix.s3.ks3.explorer.app.components.DataHolder;
import com.melsatix.s3.ks3.explorer.app.components.DataManager;
import com.melsatix.s3.ks3.explorer.app.components.data.FileListDataModel;
import com.melsatix.s3.ks3.explorer.app.themes.tuna.AppIcons;
import com.melsatix.s3.ks3.explorer.app.themes.tuna.TunaSmallButton;
import com.melsatix.s3.ks3.explorer.compent.KUiutils;
import com.ksyun.ks3.dto.Bucket;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class ToolBarPanel extends JPanel {
	private Logger logger = LoggerFactory.getLogger(ToolBarPanel.class);
	private static DataHolder dataHolder = DataHolder.getInstance();

	private JLabel bucketLabel;
	private JComboBox bucketComboBox;
	private JTextField pathField;
	private TunaSmallButton btnSearch;

	public ToolBarPanel() {
		GridBagLayout layout = new GridBagLayout();
		this.setLayout(layout);
		this.setOpaque(false);
		// Only the 32-pixel height matters here. The zero width leaves the width to the parent
		// layout.
		this.setPreferredSize(new Dimension(0,32));
		
		final GridBagConstraints gbc = KUiutils.newGridBagConstraints();
		gbc.gridx = GridBagConstraints.RELATIVE;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 1;
		gbc.weightx = 0;
		gbc.insets = new Insets(0, 0, 0, 5);
		

		this.buildBucketLabel(layout, gbc);
		this.buildBucketComboBox(layout, gbc);
		this.buildPathField(layout, gbc);
		this.buildSearchBtn(layout, gbc);
	}

	private void buildBucketLabel(GridBagLayout layout, GridBagConstraints gbc) {
		bucketLabel = new JLabel("Bucket: ");
		bucketLabel.setFont(KUiutils.bigFont);
		bucketLabel.setForeground(Color.WHITE);
		this.add(bucketLabel);
		// The label alone gets no right inset. The 5-pixel gap is restored right after for the
		// later components.
		gbc.insets = new Insets(0, 0, 0, 0);	
		layout.setConstraints(bucketLabel, gbc);
		gbc.insets = new Insets(0, 0, 0, 5);	
	}

	private void buildBucketComboBox(GridBagLayout layout, GridBagConstraints gbc) {
		bucketComboBox = new JComboBox(dataHolder.getBucketListModel());

		bucketComboBox.setOpaque(false);
		bucketComboBox.setMaximumRowCount(15);
		bucketComboBox.setEditable(false);

		bucketComboBox.setRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList<?> list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {

				// A null value, as with an empty selection, passes through unchanged. Otherwise
				// the cell shows the bucket's name rather than the object's toString.
				if (value != null) {
					Bucket bucket = (Bucket) value;
					value = bucket.getName();
				}
				DefaultListCellRenderer renderer =
						(DefaultListCellRenderer) super.getListCellRendererComponent(list,
								value, index, isSelected, cellHasFocus);

				// This padding is set on every cell the renderer returns, both in the list and in
				// the closed combo box.
				renderer.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
				return renderer;
			}
		});

		bucketComboBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// A change of bucket also fires a DESELECTED event for the old item. Filtering on
				// SELECTED loads each new bucket once.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					Bucket bucket = (Bucket) bucketComboBox
							.getSelectedItem();

					if (bucket != null) {
						DataManager.loadFiles(bucket);
						DataManager.getBucketRegion(bucket.getName());
					} else {
						// A null selection falls back to the first bucket in the model.
						bucketComboBox.setSelectedIndex(0);
					}
				}

			}
		});

		bucketComboBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// "comboBoxChanged" is the command JComboBox uses for selection actions. These
				// fire even when the same item is picked again, so the fallback to the first
				// bucket is applied there too.
				if (e.getActionCommand().equals("comboBoxChanged")) {
					Bucket bucket = (Bucket) bucketComboBox.getSelectedItem();
					if (bucket == null) {
						bucketComboBox.setSelectedIndex(0);
					}
				}
			}
		});

		add(bucketComboBox);
		// With fill NONE and weight 0, the combo box keeps its preferred size.
		gbc.gridwidth =1;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		layout.setConstraints(bucketComboBox, gbc);
		gbc.weightx = 0.2;
	}

	private void buildPathField(GridBagLayout layout, GridBagConstraints gbc) {
		pathField = new JTextField("");
		pathField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Enter is checked on key release and routed through doClick, so Enter and a mouse
				// click share one search path.
				if (e.getKeyCode() == KUiutils.KeyCode.ENTER.getCode()) {
					btnSearch.doClick();
				}
			}
		});
		add(pathField);

		// The path field takes all remaining horizontal space.
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		layout.setConstraints(pathField, gbc);
	}

	private void buildSearchBtn(GridBagLayout layout, GridBagConstraints gbc) {
		btnSearch = new TunaSmallButton(AppIcons.SEARCH_ICON, "按前缀查找");
		btnSearch.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String newPrefix = pathField.getText();
				FileListDataModel fileListDataModel = dataHolder.getFileListDataModel();
				// The prefix is stored on the model before loading, so later scroll paging in the
				// explorer panel uses the same prefix. The empty marker and false flag differ from
				// the paging call, which passes the listing's next marker and true.
				fileListDataModel.setPrefix(newPrefix);
				DataManager.loadFiles(fileListDataModel.getBucket(), newPrefix, "", false);
			}
		});
		add(btnSearch);
		// The button keeps its natural size at the right end of the row.
		gbc.weightx = 0;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
		layout.setConstraints(btnSearch, gbc);
	}

	public JComboBox getBucketComboBox() {
		return bucketComboBox;
	}

	public JTextField getPathField() {
		return pathField;
	}

	public TunaSmallButton getBtnSearch() {
		return btnSearch;
	}
}

/*
 * Modal progress dialog for a deletion task run by a SwingWorker. showDialog wires the single
 * button to cancel and then blocks. The task reports progress through changeString or
 * changeMultiLineString, and taskEnd switches the button to close. A status field (closed, running
 * or ended) decides what the window's close box does. setWorker must be called before cancelling
 * can reach the task.
 */
package com.melsatix.s3.ks3.explorer.compent;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

public class DelFileDialog extends JDialog {

	private JButton stopButton;
	private JLabel messageLabel;
	private JPanel pane;
	private JPanel buttonPane;
	private SwingWorker<Object, Object> worker;

	private ActionListener cancelListener = null;
	private ActionListener closeListener = null;
	/**
	 * Starts as status_close, so the close box does nothing until showDialog runs.
	 */
	private int status = 0;
	private static int status_close = 0;
	private static int status_start = 1;
	private static int status_end = 2;

	public DelFileDialog() {
		super();
		init();
	}

	public SwingWorker<Object, Object> getWorker() {
		return worker;
	}

	public void setWorker(SwingWorker<Object, Object> worker) {
		this.worker = worker;
	}

	private void init() {
		this.setTitle("文件删除");
		this.setSize(400, 300);
		this.setIconImage(KUiutils.getImage("/icons/logo.png"));
		this.setModal(true);
		// This runs after setSize, so the 400x300 size is what gets centred on screen.
		this.setLocationRelativeTo(null);
		pane = new JPanel();
		pane.setLayout(new BorderLayout());
		pane.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		this.setContentPane(pane);
		
		stopButton = new JButton();
		// Both listeners are kept in fields so that showDialog and taskEnd can remove one and add
		// the other on the same button.
		cancelListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancelTask();
			}
		};
		closeListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				closeDialog();
			}
		};
		buttonPane = new JPanel();
		buttonPane.add(stopButton);
		
		messageLabel = new JLabel();
		messageLabel.setFont(new Font(Font.DIALOG, Font.PLAIN, 15));
		
		pane.add(buttonPane,BorderLayout.SOUTH);
		pane.add(messageLabel,BorderLayout.NORTH);
	}
	
	private void cancelTask() {
		if (KUiutils.confirm("确定取消任务？", "确定取消任务？")) {
			if (this.worker != null) {
				// cancel flag
				this.worker.cancel(true);
			}
		}
	}
	
	private void closeDialog() {
		this.setVisible(false);
		this.status = status_close;
	}
	
	public void showDialog() {
		this.stopButton.setText("取消任务");
		this.messageLabel.setText("开始删除...");
		// Swaps close for cancel; removing a listener that was never added has no effect.
		this.stopButton.removeActionListener(closeListener);
		this.stopButton.addActionListener(cancelListener);
		// The status is set first: the dialog is modal, so setVisible blocks until it is hidden.
		this.status = status_start;
		this.setVisible(true);
	}
	
	@Override
	protected void processWindowEvent(WindowEvent e) {
		// 重写父类的方法，普通的点击窗口的×不关闭窗口，但可以捕获该事件
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			if (status_start == this.status) {
				cancelTask();
			} else if (status_end == this.status) {
				closeDialog();
			}
		} else {
			super.processWindowEvent(e);
		}
	}
	
	public void changeString(String text) {
		messageLabel.setText(text);
	}
	
	public void changeMultiLineString(String text) {
		JlabelSetText(messageLabel, text);
	}
	
	/**
	 * Wraps text by width. It grows len until chars[start, start+len) is wider than the label,
	 * then emits len-1 characters and a break. Example: a label fitting 10 characters and a
	 * 25-character string give 10, 10 and 5 characters, each followed by <br/>. The label must
	 * already be laid out wider than one character.
	 */
	void JlabelSetText(JLabel jLabel, String longString) {

	    StringBuilder builder = new StringBuilder("<html>");
	    char[] chars = longString.toCharArray();
	    FontMetrics fontMetrics = jLabel.getFontMetrics(jLabel.getFont());
	    int start = 0;
	    int len = 0;
	    while (start + len < longString.length()) {
	        while (true) {
	            len++;
	            if (start + len > longString.length())break;
	            if (fontMetrics.charsWidth(chars, start, len)
	                > jLabel.getWidth()) {
	                break;
	            }
	        }
	        builder.append(chars, start, len-1).append("<br/>");
	        start = start + len - 1;
	        len = 0;
	    }
	    builder.append(chars, start, longString.length() - start);
	    builder.append("</html>");

	    jLabel.setText(builder.toString());

	}
	
	/**
	 * Because showDialog blocks in the modal loop, this must be called by code that runs while the
	 * dialog is showing. It sets status_end so the close box now hides the dialog.
	 */
	public void taskEnd(String str) {
		this.stopButton.setText(str);
		this.stopButton.removeActionListener(cancelListener);
		this.stopButton.addActionListener(closeListener);
		this.status = status_end;
	}

}

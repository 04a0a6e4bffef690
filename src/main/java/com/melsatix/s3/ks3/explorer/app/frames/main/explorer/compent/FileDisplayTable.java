/*
 * Shows the file listing from a FileListDataModel with a custom cell renderer, no grid, and fixed
 * widths for the first, third and fourth columns. A double-click navigates through
 * DataManager.loadFiles on the bucket selected in the main frame. A directory row opens that
 * directory, a return-to-parent row goes up one level, and empty rows and plain files do nothing.
 */
package com.melsatix.s3.ks3.explorer.app.frames.main.explorer.compent;

import com.melsatix.s3.ks3.explorer.app.components.DataHolder;
import com.melsatix.s3.ks3.explorer.app.components.DataManager;
import com.melsatix.s3.ks3.explorer.app.components.data.FileInfo;
import com.melsatix.s3.ks3.explorer.app.components.data.FileListDataModel;
import com.melsatix.s3.ks3.explorer.app.frames.main.MainFrame;
import com.melsatix.s3.ks3.explorer.app.frames.main.explorer.render.FileExplorerTableCellRender;
import com.melsatix.s3.ks3.explorer.app.themes.UiConstants;
import com.ksyun.ks3.dto.Bucket;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.border.EmptyBorder;

public class FileDisplayTable extends JTable {

    DataHolder dataHolder = DataHolder.getInstance();
    /**
     * The header labels are a blank icon column, file name, permission, storage type, file size
     * and last modified time.
     */
    public static final String[] FILE_LIST_TABLE_HEADERS = {"", "文件名", "权限", "存储类型", "文件大小", "最后修改时间"};

    public FileDisplayTable(FileListDataModel dm) {

        super(dm);
        // The base width: column 2 is capped at 100 px and column 3 at 200 px.
        int preferWidth = 100;

        getTableHeader().setBackground(Color.WHITE);
        getTableHeader().setBorder(new EmptyBorder(1,1,1,1));

        setDefaultRenderer(Object.class, new FileExplorerTableCellRender());
        setRowHeight(UiConstants.LINE_HEIGHT);
        setShowGrid(false);
        setBackground(Color.WHITE);

        // Column 0 is pinned to 32 px. The model must have at least four columns, or getColumn
        // fails here.
        getColumnModel().getColumn(0).setPreferredWidth(32);
        getColumnModel().getColumn(0).setMaxWidth(32);	    //  设定最大宽度
        getColumnModel().getColumn(2).setPreferredWidth(preferWidth);
        getColumnModel().getColumn(2).setMaxWidth(preferWidth);
        getColumnModel().getColumn(3).setPreferredWidth(preferWidth * 2);
        getColumnModel().getColumn(3).setMaxWidth(preferWidth * 2);

        addMouseListener(new DoubleClickListener());
    }

    private class DoubleClickListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            if(e.getClickCount() == 2) {
                // rowAtPoint returns -1 for a click below the last row, which the next check
                // ignores.
                int row = rowAtPoint(e.getPoint());
                if(row >= 0) {
                    MainFrame mainFrame = dataHolder.getMainFrame();
                    Bucket selectedBucket = mainFrame.getSelectedBucket();

                    // The view row index is passed straight to the main frame to look up the entry
                    // for that row.
                    FileInfo fileInfo = mainFrame.getFileInfo(row);
                    FileListDataModel fileListDataModel = dataHolder.getFileListDataModel();


                    // An empty prefix means the bucket root.
                    String parentPrefix = "";
                    if(fileInfo.getFileType() == FileInfo.FileType.DIRECTORY) {

                        // The directory's file name is used as the new listing prefix.
                        DataManager.loadFiles(selectedBucket, fileInfo.getFileName(), "", false);
                    } else {
                        if(fileInfo.getFileType() == FileInfo.FileType.EMPTY) {
                            return;
                        }
                        if(fileInfo.getFileType() == FileInfo.FileType.RETURN_PARENT ) {
                            // Example: prefix "a/b/c/" gives 5, tmp is "a/b/c", the next slash is
                            // at 3, and the parent is "a/b/". For prefix "a/", tmp is "a", the
                            // index is -1, and substring(0, 0) gives "" (the root).
                            int lastDelimiterPos = fileListDataModel.getPrefix().lastIndexOf("/");
                            if(lastDelimiterPos >= 0) {
                                String tmp = fileListDataModel.getPrefix().substring(0, lastDelimiterPos);
                                lastDelimiterPos = tmp.lastIndexOf("/");
                                parentPrefix = tmp.substring(0, lastDelimiterPos + 1);

                            } else {
                                // A prefix with no slash is already at the top level, so this
                                // reloads the root.
                                parentPrefix = "";
                            }
                            DataManager.loadFiles(selectedBucket, parentPrefix, "", false);

                        }
                    }

                }
            }
        }
    }
}

/*
 * Backs a Swing table listing the objects under one bucket prefix. It keeps a vector of FileInfo
 * rows and turns each row into six display columns: an icon, the name with the prefix cut off, the
 * ACL, the storage class with archive restore state, the size, and the last-modified date. Callers
 * set the prefix and bucket before rows are rendered, because the name and storage-class columns
 * read them. Rows change through addRow, insertRow or setNumRows, each of which fires the matching
 * table event so attached views repaint. The static restore cache is shared by every instance.
 */
package com.melsatix.s3.ks3.explorer.app.components.data;

import com.melsatix.s3.ks3.explorer.compent.KUiutils;
import com.melsatix.s3.ks3.explorer.compent.StringUtils;
import com.ksyun.ks3.dto.Bucket;
import com.ksyun.ks3.dto.ObjectListing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.table.AbstractTableModel;

public class FileListDataModel extends AbstractTableModel {
	/**
	 * Keyed by bucket name directly followed by the object key. The value is true once the object
	 * is restored and false while it is restoring. A missing key makes an ARCHIVE object show as
	 * unrestored.
	 */
	public static Map<String, Boolean> restoreTypeCache = new ConcurrentHashMap<>();
	private String prefix;
	/**
	 * May begin with a RETURN_PARENT row, or hold a single EMPTY placeholder when there is nothing
	 * to list.
	 */
	protected Vector<FileInfo> fileInfoVector = new Vector<>();
    protected Vector<String> columnIdentifiers;
    private ObjectListing objectListing;
    private Bucket bucket;

    public FileListDataModel(Object[] headers) {
        columnIdentifiers = convertToVector(headers);
    }

    public boolean isCellEditable(int row, int column) {
        return false;
    }

    public int getRowCount() {
        return fileInfoVector.size(); 
    }
    /**
     * Counts only real entries by subtracting a leading return-to-parent row and a lone EMPTY
     * placeholder. For example, [RETURN_PARENT, a, b] gives 2 and [EMPTY] gives 0. It reads
     * element 0, so it expects at least one row.
     */
    public int getRowCountToView() {
    	int  size= fileInfoVector.size(); 
    	if(fileInfoVector.get(0).getFileType() == FileInfo.FileType.RETURN_PARENT){
    		size--;
    	}
    	if(fileInfoVector.size() == 1 && fileInfoVector.get(0).getFileType() == FileInfo.FileType.EMPTY) {
    		size--;
    	}
        return size; 
    }


    public int getColumnCount() {
        return columnIdentifiers.size();
    }


    public FileInfo getRow(int rowIndex) {
    	return fileInfoVector.elementAt(rowIndex);
    }
    
    /**
     * Indexes at or past the end are dropped instead of failing, so a stale selection just returns
     * fewer rows, in the order of the input array.
     */
    public List<FileInfo> getRows(int[] rows){
    	List<FileInfo> result = new ArrayList<>();
    	for(int rowIndex : rows){
    		if(rowIndex<fileInfoVector.size()){
    			result.add(fileInfoVector.elementAt(rowIndex));
    		}
    	}
    	return result;
    	
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
    	// Rows beyond the vector render as an empty string in every column.
    	if(rowIndex >= fileInfoVector.size()) {
    		return "";
    	}
    	
    	FileInfo fileInfo = fileInfoVector.elementAt(rowIndex);
    	Object result = "";
    	switch(columnIndex) {
		    	case 0:
		    		if(fileInfo.getFileType() == FileInfo.FileType.FILE) {
		    			result = KUiutils.getFileIcon();
		    		} else if(fileInfo.getFileType() == FileInfo.FileType.EMPTY){
		    			result = null;
		    		}else if(fileInfo.getFileType() == FileInfo.FileType.RETURN_PARENT){
		    			result = KUiutils.getReturnIcon();
		    		} else {
		    			result = KUiutils.getDirectoryIcon(); 
		    		}
		    		break;
		    	case 1:
		    		// The key is trimmed against the prefix only when the prefix ends with a
		    		// slash; any other prefix shows the full key.
		    		if(prefix.endsWith("/")){//去除掉父级目录,前端不显示
		    			result = StringUtils.replaceStart(fileInfo.getFileName(), prefix);
		    		}else{
		    			result = fileInfo.getFileName();
		    		}
		    		break;
		    	case 2:
		    		if(fileInfo.getFileType() == FileInfo.FileType.FILE) {
		    			result = fileInfo.getFileACL();
		    		} else {
		    			result = "";
		    		}
		    		break;
		    	case 3:
		    		if(fileInfo.getFileType() == FileInfo.FileType.FILE) {
		    			result = fileInfo.getFileStoreClass();
		    			// The key has no separator, so bucket "b" and object "x/y" give "bx/y".
		    			String tempKey = bucket.getName()+fileInfo.getFileName();
		    			// Only ARCHIVE gets a suffix: "(restored)" when the cache holds true,
		    			// "(restoring...)" when it holds false, and "(unrestore)" when the key is
		    			// absent. Other classes show unchanged.
		    			if("ARCHIVE".equals(result) && restoreTypeCache.containsKey(tempKey)){
		    				if(restoreTypeCache.get(tempKey)){
		    					result = result+ "(restored)";
		    				}else{
		    					result = result+ "(restoring...)";
		    				}
		    			}else if("ARCHIVE".equals(result)){
		    				result = result+ "(unrestore)";
		    			}
		    		} else {
		    			result = "";
		    		}
		    		break;
		    	case 4:
		    		if(fileInfo.getFileType() == FileInfo.FileType.FILE) {
		    			result = StringUtils.getDataSize(fileInfo.getFileSize());
		    		} else {
		    			result = "";
		    		}
		    		break;
		    	case 5:
		    		// Unlike ACL, class and size, the date is filled for every row type, including
		    		// directories.
		    		result = StringUtils.formatDate(fileInfo.getLastModified());
		    		break;
		    	default:
		    		break;
    	}
    	return result;
    }


    /**
     * Copies the array in order into a raw Vector. A null array yields null rather than an empty
     * vector.
     */
    protected static Vector convertToVector(Object[] anArray) {
        if (anArray == null) {
            return null;
        }
        Vector<Object> v = new Vector<Object>(anArray.length);
        for (Object o : anArray) {
            v.addElement(o);
        }
        return v;
    }
    
    /**
     * Falls back to AbstractTableModel's default letter name when the index is outside the header
     * list or the header entry is null.
     */
    public String getColumnName(int column) {
        Object id = null;
        if (column < columnIdentifiers.size() && (column >= 0)) {
            id = columnIdentifiers.elementAt(column);
        }
        return (id == null) ? super.getColumnName(column) : id.toString();
    }
    
    public void setRowCount(int rowCount) {
        setNumRows(rowCount);
    }
    
    /**
     * Growing pads the vector with null entries and fires an insert for the new range, while
     * shrinking truncates it and fires a delete. Going from 5 to 3 rows fires deleted 3..4; going
     * from 3 to 5 fires inserted 3..4.
     */
    public void setNumRows(int rowCount) {
        int old = getRowCount();
        if (old == rowCount) {
            return;
        }
        fileInfoVector.setSize(rowCount);
        if (rowCount <= old) {
        	fireTableRowsDeleted(rowCount, old-1);
        } else {
            fireTableRowsInserted(old, rowCount-1);
        }
    }
    
    /**
     * Appends at the current end and fires an insert for that single index.
     */
    public void addRow(FileInfo fileInfo) {
        insertRow(getRowCount(), fileInfo);
    }
    public void insertRow(int row, FileInfo fileInfo) {
        fileInfoVector.insertElementAt(fileInfo, row);
        fireTableRowsInserted(row, row);
    }

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public ObjectListing getObjectListing() {
		return objectListing;
	}

	public void setObjectListing(ObjectListing objectListing) {
		this.objectListing = objectListing;
	}

	public Bucket getBucket() {
		return bucket;
	}

	public void setBucket(Bucket bucket) {
		this.bucket = bucket;
	}
	
	
}

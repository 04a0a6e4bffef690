/*
 * Presents a list of transfer jobs as a read-only five-column table: bucket, object key, progress
 * percentage, state description and message. Values are read from the list on every call, so
 * changes to the jobs appear on the next repaint. No table events are fired here.
 */
package com.melsatix.s3.ks3.explorer.app.components.data;

import com.melsatix.s3.ks3.explorer.services.job.FileTransferJob;

import java.util.List;

import javax.swing.table.DefaultTableModel;

public class FileTransferDataModel extends DefaultTableModel {
	private List<FileTransferJob> jobList;
	/**
	 * Header of column 2, which holds the job's percentage.
	 */
	public final static String processColumn ="process";
	String[] headers = {"bucket", "object", processColumn, "state", "description"};
	
	/**
	 * Columns are added before jobList is assigned. The null check in getRowCount lets
	 * DefaultTableModel's setup calls during construction see zero rows.
	 */
	public FileTransferDataModel(List<FileTransferJob> jobList) {
		for(String header:headers){
			this.addColumn(header);
		}
		this.jobList=jobList;
	}

	public List<FileTransferJob> getJobList() {
		return jobList;
	}

	public boolean isCellEditable(int row, int column) {
        return false;
    }

    public int getRowCount() {
        if(null == jobList) return 0;
        return jobList.size(); 
    }

    public int getColumnCount() {
        return headers.length;
    }
    
    public Object getValueAt(int row, int column) {
    	// Out-of-range rows render as an empty string; unknown columns also fall through to an
    	// empty string.
    	if(row < 0 || row >= jobList.size()) return "";
    	
    	FileTransferJob jobDesc = jobList.get(row);
    	Object result = "";
    	
    	switch(column) {
    	case 0:
    		result = jobDesc.getBucketName();
    		break;
    	case 1:
    		result = jobDesc.getKeyObject();
    		break;
    	case 2:
    		result = jobDesc.getPercentage();
    		break;
    	case 3:
    		result = jobDesc.getJobState().getDescription();
    		break;
    	case 4:
    		result = jobDesc.getMessage();
    		break;
    	}
    	return result;
    }


}

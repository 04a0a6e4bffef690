/*
 * Holds the region for a new bucket as one constant of the nested REGION enum, and prints itself
 * through StringUtils.object2string.
 */
package com.ksyun.ks3.dto;

import com.ksyun.ks3.exception.client.ClientIllegalArgumentExceptionGenerator;
import com.ksyun.ks3.utils.StringUtils;

public class CreateBucketConfiguration {
	
	private REGION location;
	
	public enum REGION {
		HANGZHOU, AMERICA, HONGKONG, BEIJING, SHANGHAI, GUANGZHOU, SINGAPORE, RUSSIA, TAIWAN, QINGDAO, JR_BEIJING, JR_SHANGHAI;
		
		/**
		 * Matches s exactly and case-sensitively against each constant's name. Null or unmatched
		 * text, such as "hangzhou", reaches the throw, whose message lists the accepted names.
		 */
		public static REGION load(String s) {
			for(REGION r : REGION.values()) {
				if(r.toString().equals(s)) return r;
			}
			throw ClientIllegalArgumentExceptionGenerator.notCorrect("region",s,"AMERICA,HANGZHOU,HONGKONG,BEIJING,SHANGHAI,GUANGZHOU,SINGAPORE,RUSSIA,TAIWAN,QINGDAO,JR_BEIJING,JR_SHANGHAI");
		}
	}
	
	public CreateBucketConfiguration(REGION region) {
		this.location = region;
	}
	
	public REGION getLocation() {
		return location;
	}
	
	public void setLocation(REGION region) {
		this.location = region;
	}
	
	@Override
	public String toString() {
		return StringUtils.object2string(this);
	}
}

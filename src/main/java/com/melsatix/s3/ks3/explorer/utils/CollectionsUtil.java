/*
 * Treats a null collection the same as one with no elements.
 */
package com.melsatix.s3.ks3.explorer.utils;

import java.util.Collection;

public class CollectionsUtil {
	
	public static boolean isEmpty(Collection collection){
		return collection == null || collection.isEmpty();
	}
}

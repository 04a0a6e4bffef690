/*
 * Returns the MD5 digest of a string as a 32-character lowercase hex string, using Commons Codec.
 */
package com.melsatix.s3.ks3.explorer.services.codec;

import org.apache.commons.codec.digest.DigestUtils;

public class HashUtil {

    public static String getHash(String source){
        return DigestUtils.md5Hex(source);
    }

}

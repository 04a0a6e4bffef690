/*
 * Holds a multipart part's number and ETag in a Serializable form, so the SDK's PartETag can be
 * stored with Java serialization. One constructor copies from a PartETag, and getPartETag builds a
 * new PartETag back.
 */
package com.melsatix.s3.ks3.explorer.services.dto;

import com.ksyun.ks3.dto.PartETag;

import java.io.Serializable;

public class SerializablePartETag implements Serializable {
    private int partNumber;

    private String eTag;

    public SerializablePartETag() {
    }

    public SerializablePartETag(int partNumber, String eTag) {
        this.partNumber = partNumber;
        this.eTag = eTag;
    }

    public SerializablePartETag(PartETag partETag) {
        this(partETag.getPartNumber(), partETag.geteTag());
    }

    public PartETag getPartETag() {
        return new PartETag(partNumber, eTag);
    }

    @Override
    public String toString() {
        return "SerializablePartETag{" +
                "partNumber=" + partNumber +
                ", eTag='" + eTag + '\'' +
                '}';
    }
}

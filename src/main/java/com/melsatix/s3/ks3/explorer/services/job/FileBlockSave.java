/*
 * Writes byte blocks at given offsets into one local file, opened for reading and writing, so the
 * parts of a download can land in place in any order. The file stays open until close is called.
 */
package com.melsatix.s3.ks3.explorer.services.job;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileBlockSave {
    private Logger logger = LoggerFactory.getLogger(FileBlockSave.class);
    private RandomAccessFile file;

    public FileBlockSave(String filePath) throws FileNotFoundException {
        file = new RandomAccessFile(filePath, "rw");

    }

    public FileBlockSave(File File) throws FileNotFoundException {
        file = new RandomAccessFile(File, "rw");

    }

    /**
     * Synchronized because seek and write move one shared file pointer; two threads interleaving
     * the two steps could write a block at the other's offset.
     */
    public synchronized void saveBlock(byte[] content, int contentOff, int contentLen, long filePosStart) throws IOException {
        file.seek(filePosStart);
        file.write(content, contentOff, contentLen);
    }

    /**
     * Errors while closing are logged, not thrown.
     */
    public void close() {
        if (file != null) {
            try {
                file.close();
            } catch (Throwable ex) {
                logger.error("ex", ex);
            }
        }
    }
}

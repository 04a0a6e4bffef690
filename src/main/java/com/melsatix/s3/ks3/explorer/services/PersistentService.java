/*
 * Writes one object to a file with Java serialization and reads it back; each method closes its
 * stream in a finally block whether or not the write or read fails.
 */
package com.melsatix.s3.ks3.explorer.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 用Java序列化把对象保存到文件, 以及从文件读回
 */
public class PersistentService {

    public static void saveObject(String path, Object o) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path));
        try {
            out.writeObject(o);
        } finally {
            out.close();
        }
    }

    public static Object getObject(String path) throws IOException, ClassNotFoundException {
        // The class of a stored object must be on the classpath when it is read, or readObject
        // throws ClassNotFoundException.
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(path));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    public static void removeFile(String path) {
        new File(path).delete();
    }
}

/*
 * Gives tests one shared KS3StandIn server running inside the test JVM, and a client logged in to
 * it with the fixed test account. It also has helpers to upload, download and fetch objects by
 * URL, to hold back the server's request handling and detect a blocked request, and to poll for a
 * condition. login must run first, because the other helpers use the client in ServiceFactory, and
 * requestLock returns null until the server exists.
 */
package com.melsatix.s3.ks3.explorer;

import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.service.common.StorageClass;
import com.ksyun.ks3.service.request.PutObjectRequest;
import com.melsatix.s3.ks3.explorer.services.ServiceFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import ks3stub.KS3StandIn;
import org.apache.commons.io.IOUtils;

/** Starts the KS3 stand-in of src/test/resources/standin-test.properties in this test JVM. */
public class StandIn {
    public static final String ACCESS_KEY = "AKTEST00000000000001";
    public static final String SECRET_KEY = "test-secret-key-000000000000000000001";
    public static final String BUCKET = "test-bucket";

    private static KS3StandIn server;

    /** Starts the stand-in once and logs in with the test account, as the login frames do. */
    public static synchronized void login() throws Exception {
        // The synchronized null check starts the server once per JVM. Later calls only rebuild the
        // client, which replaces any wrong keys an earlier test left in it.
        if (server == null) {
            Properties config = new Properties();
            try (InputStream in = StandIn.class.getResourceAsStream("/standin-test.properties")) {
                config.load(in);
            }
            server = new KS3StandIn(config);
            server.start();
        }
        ServiceFactory.initKsClient(ACCESS_KEY, SECRET_KEY);
    }

    public static void put(String key, byte[] data, CannedAccessControlList acl, StorageClass storageClass) {
        PutObjectRequest request = new PutObjectRequest(BUCKET, key, new ByteArrayInputStream(data), null);
        request.setCannedAcl(acl);
        request.setStorageClass(storageClass);
        ServiceFactory.getKsClient().putObject(request);
    }

    public static byte[] get(String key) throws IOException {
        // The whole body is read into memory. The call fails when the server refuses the object,
        // as it does for an archived object that is not yet restored.
        return IOUtils.toByteArray(ServiceFactory.getKsClient().getObject(BUCKET, key).getObject().getObjectContent());
    }

    public static byte[] fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return IOUtils.toByteArray(in);
        }
    }

    /** The stand-in serves object requests under this lock, so holding it holds them back. */
    public static Object requestLock() {
        return server;
    }

    /** Whether a request waits for that lock. */
    public static boolean aRequestWaits() {
        // A thread counts when it is BLOCKED on a monitor and its top stack frame is in
        // KS3StandIn; that is where a request stops while another thread holds requestLock.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getState() == Thread.State.BLOCKED && thread.getValue().length > 0
                    && thread.getValue()[0].getClassName().equals(KS3StandIn.class.getName())) {
                return true;
            }
        }
        return false;
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before the deadline, so a condition that is already true
        // returns at once. Otherwise the loop polls every 50 ms and fails after 30 seconds.
        for (long end = System.currentTimeMillis() + 30000; !condition.call(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }
}

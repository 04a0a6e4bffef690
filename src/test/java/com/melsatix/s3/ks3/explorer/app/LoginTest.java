/*
 * Checks both login paths against the KS3StandIn server. Account login fills the DataHolder bucket
 * combo model only after loadBuckets has returned. With a wrong secret, loadBuckets sends
 * SignatureDoesNotMatchException to the default uncaught exception handler rather than to the
 * caller. Bucket login checks the bucket by headBucket status codes before listBuckets checks the
 * account.
 */
package com.melsatix.s3.ks3.explorer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ksyun.ks3.dto.Bucket;
import com.ksyun.ks3.exception.serviceside.InvalidAccessKeyIdException;
import com.ksyun.ks3.exception.serviceside.SignatureDoesNotMatchException;
import com.ksyun.ks3.service.Ks3;
import com.melsatix.s3.ks3.explorer.StandIn;
import com.melsatix.s3.ks3.explorer.app.components.DataHolder;
import com.melsatix.s3.ks3.explorer.app.components.DataManager;
import com.melsatix.s3.ks3.explorer.compent.StringUtils;
import com.melsatix.s3.ks3.explorer.services.ServiceFactory;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.DefaultComboBoxModel;

import org.junit.Test;

public class LoginTest {

    @Test
    public void accountLoginListsTheBucketsByNameAndWrongKeysReachTheExceptionHandler() throws Exception {
        // A whitespace-only access key and an empty secret key both fail validation.
        assertFalse(StringUtils.isValidAccessKey("  "));
        assertFalse(StringUtils.isValidSecretKey(""));

        StandIn.login();
        DataManager.loadBuckets();
        final DefaultComboBoxModel buckets = DataHolder.getInstance().getBucketListModel();
        // The test polls until both buckets have arrived; they come in name order.
        StandIn.await(() -> buckets.getSize() == 2);
        assertEquals("test-archive", ((Bucket) buckets.getElementAt(0)).getName());
        assertEquals("test-bucket", ((Bucket) buckets.getElementAt(1)).getName());

        final AtomicReference<Throwable> reported = new AtomicReference<>();
        // The handler captures the failure raised on another thread, which never reaches this
        // test's own thread.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> reported.set(e));
        ServiceFactory.initKsClient(StandIn.ACCESS_KEY, "wrong-secret-key");
        DataManager.loadBuckets();
        StandIn.await(() -> reported.get() != null);
        assertTrue(reported.get() instanceof SignatureDoesNotMatchException);
    }

    @Test
    public void bucketLoginChecksTheBucketThenTheAccount() throws Exception {
        // BucketNameLoginFrame: headBucket, then listBuckets
        StandIn.login();
        Ks3 client = ServiceFactory.getKsClient();
        // The codes are 200 for the account's bucket, 404 for a bucket that does not exist, and
        // 403 for other-bucket.
        assertEquals(200, client.headBucket("test-bucket").getStatueCode());
        assertEquals(404, client.headBucket("missing-bucket").getStatueCode());
        assertEquals(403, client.headBucket("other-bucket").getStatueCode());

        ServiceFactory.initKsClient(StandIn.ACCESS_KEY, "wrong-secret-key");
        // With a wrong secret, headBucket returns 403 instead of throwing, the same code as
        // other-bucket, so only listBuckets tells a bad key apart.
        assertEquals(403, ServiceFactory.getKsClient().headBucket("test-bucket").getStatueCode());
        try {
            ServiceFactory.getKsClient().listBuckets();
            fail();
        } catch (SignatureDoesNotMatchException expected) {
        }
        // An unknown access key fails with InvalidAccessKeyIdException instead.
        ServiceFactory.initKsClient("AKUNKNOWN", StandIn.SECRET_KEY);
        try {
            ServiceFactory.getKsClient().listBuckets();
            fail();
        } catch (InvalidAccessKeyIdException expected) {
        }
        // the keys typed again, correctly, are the ones used
        ServiceFactory.initKsClient(StandIn.ACCESS_KEY, StandIn.SECRET_KEY);
        assertEquals(2, ServiceFactory.getKsClient().listBuckets().size());
    }
}

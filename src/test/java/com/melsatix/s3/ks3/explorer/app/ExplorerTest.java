/*
 * Exercises the explorer's calls against the KS3StandIn server, logged in once before the tests.
 * It covers listing a prefix as folders and files with paging, the file table's columns, bucket
 * regions, making and deleting folders, signed URLs, ACL changes and restoring an archived object.
 * The tests use separate key names in the shared test bucket, so they don't see each other's
 * objects, and every helper upload stores the same seven bytes, DATA.
 */
package com.melsatix.s3.ks3.explorer.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ksyun.ks3.dto.Bucket;
import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.dto.Ks3ObjectSummary;
import com.ksyun.ks3.dto.ObjectListing;
import com.ksyun.ks3.service.Ks3;
import com.ksyun.ks3.service.common.StorageClass;
import com.ksyun.ks3.service.request.PutObjectACLRequest;
import com.melsatix.s3.ks3.explorer.StandIn;
import com.melsatix.s3.ks3.explorer.app.components.DataManager;
import com.melsatix.s3.ks3.explorer.app.components.data.FileInfo;
import com.melsatix.s3.ks3.explorer.app.components.data.FileInfo.FileType;
import com.melsatix.s3.ks3.explorer.app.components.data.FileListDataModel;
import com.melsatix.s3.ks3.explorer.app.frames.main.explorer.compent.FileDisplayTable;
import com.melsatix.s3.ks3.explorer.compent.KUiutils;
import com.melsatix.s3.ks3.explorer.services.KS3Service;
import com.melsatix.s3.ks3.explorer.services.ServiceFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.SwingWorker;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExplorerTest {

    private static final byte[] DATA = "content".getBytes();

    @BeforeClass
    public static void login() throws Exception {
        StandIn.login();
    }

    private static void put(String... keys) {
        for (String key : keys) {
            // Helper uploads are private and in the Standard class, which a listing reports as
            // STANDARD.
            StandIn.put(key, DATA, CannedAccessControlList.Private, StorageClass.Standard);
        }
    }

    /**
     * Collects the listing's file keys in order, leaving out its folder prefixes.
     */
    private static List<String> keys(ObjectListing listing) {
        List<String> keys = new ArrayList<>();
        for (Ks3ObjectSummary summary : listing.getObjectSummaries()) {
            keys.add(summary.getKey());
        }
        return keys;
    }

    @Test
    public void aFolderListsItsFoldersAndFilesPageByPage() {
        // list/z/ is itself a key ending in a slash, yet it is listed as a folder prefix, like
        // list/sub/, which exists only through deeper keys.
        put("list/a.txt", "list/sub/b.txt", "list/sub/c/d.txt", "list/z/");
        for (int i = 0; i < 12; i++) {
            // Two-digit names f00 to f11 sort in numeric order, so the second page holds exactly
            // f10 and f11.
            put(String.format("list/page/f%02d", i));
        }
        // An empty marker starts at the first key. Keys more than one level below list/ come back
        // grouped as common prefixes, leaving list/a.txt as the only direct file.
        ObjectListing root = KS3Service.listObject(StandIn.BUCKET, "list/", "");
        assertEquals(Arrays.asList("list/page/", "list/sub/", "list/z/"), root.getCommonPrefixes());
        assertEquals(Collections.singletonList("list/a.txt"), keys(root));
        Ks3ObjectSummary file = root.getObjectSummaries().get(0);
        assertEquals(DATA.length, file.getSize());
        assertEquals("STANDARD", file.getStorageClass());
        assertFalse(root.isTruncated());

        // the default page size is 10; scrolling goes on from the next marker
        ObjectListing first = KS3Service.listObject(StandIn.BUCKET, "list/page/", "");
        assertTrue(first.isTruncated());
        assertEquals(10, first.getObjectSummaries().size());
        // There are 12 keys at 10 per page: the first page is truncated with 10 keys, and its next
        // marker yields the last 2 and no further page.
        ObjectListing second = KS3Service.listObject(StandIn.BUCKET, "list/page/", first.getNextMarker());
        assertEquals(Arrays.asList("list/page/f10", "list/page/f11"), keys(second));
        assertFalse(second.isTruncated());
    }

    @Test
    public void theFileTableShowsNamesUnderThePrefixAndFileColumnsOnlyForFiles() {
        // The model is filled directly, without any server call.
        FileListDataModel model = new FileListDataModel(FileDisplayTable.FILE_LIST_TABLE_HEADERS);
        model.setBucket(new Bucket(StandIn.BUCKET));
        model.setPrefix("docs/");
        model.addRow(new FileInfo(KUiutils.RETURNTOPARENT, FileType.RETURN_PARENT, 0L, null, null, null));
        model.addRow(new FileInfo("docs/sub/", FileType.DIRECTORY, 0L, null, null, null));
        model.addRow(new FileInfo("docs/a.txt", FileType.FILE, 1536L, new Date(0), "public", "STANDARD"));
        model.addRow(new FileInfo("docs/old.log", FileType.FILE, 10L, null, "private", "ARCHIVE"));

        // There are four rows but three visible ones, because the parent entry isn't counted; row
        // indexes still include it, so row 1 is the folder.
        assertEquals(3, model.getRowCountToView());
        // The name column shows the key with the current prefix docs/ removed.
        assertEquals("sub/", model.getValueAt(1, 1));
        assertEquals("a.txt", model.getValueAt(2, 1));
        assertTrue(model.getValueAt(2, 0) instanceof ImageIcon);
        // A folder shows empty text in the ACL column (2) and the size column (4).
        assertEquals("", model.getValueAt(1, 2));
        assertEquals("public", model.getValueAt(2, 2));
        assertEquals("", model.getValueAt(1, 4));
        // 1536 bytes is 1536 / 1024 = 1.50 KB, shown with two decimals.
        assertEquals("1.50 KB", model.getValueAt(2, 4));
        assertEquals("STANDARD", model.getValueAt(2, 3));
        // The restoreTypeCache key is the bucket name joined directly to the object key. No entry
        // shows the object as not restored, false as restoring, and true as restored.
        assertEquals("ARCHIVE(unrestore)", model.getValueAt(3, 3));
        FileListDataModel.restoreTypeCache.put(StandIn.BUCKET + "docs/old.log", false);
        assertEquals("ARCHIVE(restoring...)", model.getValueAt(3, 3));
        FileListDataModel.restoreTypeCache.put(StandIn.BUCKET + "docs/old.log", true);
        assertEquals("ARCHIVE(restored)", model.getValueAt(3, 3));

        // After the rows are cleared, a lone EMPTY row counts as no visible rows and its cells
        // read as null.
        model.setRowCount(0);
        model.addRow(new FileInfo("列表为空", FileType.EMPTY, 0L, null, null, null));
        assertEquals(0, model.getRowCountToView());
        assertNull(model.getValueAt(0, 0));
    }

    @Test
    public void theStatusLineShowsTheBucketsRegion() {
        // test-archive reports SHANGHAI, and getRegionName turns the region of test-bucket into
        // the name 北京 shown in the status line.
        assertEquals("SHANGHAI", ServiceFactory.getBucketLocation("test-archive"));
        assertEquals("北京", KUiutils.getRegionName(ServiceFactory.getBucketLocation(StandIn.BUCKET)));
    }

    @Test
    public void aNewFolderIsListedUnderTheCurrentPrefix() {
        // makeDir creates the key made/new/, which a listing of made/ returns as its only common
        // prefix.
        ServiceFactory.getProperClientByBucketName(StandIn.BUCKET).makeDir(StandIn.BUCKET, "made/" + "new" + "/");
        assertEquals(Collections.singletonList("made/new/"),
                KS3Service.listObject(StandIn.BUCKET, "made/", "").getCommonPrefixes());
    }

    @Test
    public void deletingAFolderDeletesEveryPageOfItsKeysUnlessCancelled() {
        // 25 keys, with the even-numbered ones under del/deep/, so a delete has to reach a
        // subfolder and more than one listing page of 10.
        for (int i = 0; i < 25; i++) {
            put("del/" + (i % 2 == 0 ? "deep/" : "") + "f" + i);
        }
        SwingWorker<Map<String, List<String>>, String> cancelled = worker();
        // A worker that is cancelled before the call makes deleteDir leave all 25 keys in place.
        cancelled.cancel(true);
        KS3Service.deleteDir(StandIn.BUCKET, "del/", cancelled);
        assertEquals(25, KS3Service.listAllObject(StandIn.BUCKET, "del/").size());

        KS3Service.deleteDir(StandIn.BUCKET, "del/", worker());
        assertTrue(KS3Service.listAllObject(StandIn.BUCKET, "del/").isEmpty());

        put("single.txt");
        KS3Service.deleteFile(StandIn.BUCKET, "single.txt");
        assertFalse(KS3Service.isFileExist(StandIn.BUCKET, "single.txt"));
    }

    /**
     * A worker that does nothing; the tests only set its cancelled state.
     */
    private static SwingWorker<Map<String, List<String>>, String> worker() {
        return new SwingWorker<Map<String, List<String>>, String>() {
            @Override
            protected Map<String, List<String>> doInBackground() {
                return null;
            }
        };
    }

    @Test
    public void aPrivateFileIsReadThroughASignedUrlUntilItExpires() throws Exception {
        put("url/private.txt");
        Ks3 client = ServiceFactory.getProperClientByBucketName(StandIn.BUCKET);
        // A URL signed for 60 seconds reads the private object. One signed with -1 seconds has
        // already expired, so its fetch fails, and so does an unsigned endpoint/bucket/key URL.
        assertArrayEquals(DATA, StandIn.fetch(client.generatePresignedUrl(StandIn.BUCKET, "url/private.txt", 60)));
        try {
            StandIn.fetch(client.generatePresignedUrl(StandIn.BUCKET, "url/private.txt", -1));
            fail();
        } catch (IOException expected) {
        }
        try {
            StandIn.fetch("http://" + ServiceFactory.getEndPointByBucketName(StandIn.BUCKET) + "/test-bucket/url/private.txt");
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void settingAnAclChangesWhatTheListingShows() throws Exception {
        put("acl/file.txt");
        // getObjectAcl gives the canned ACL text the listing shows: private before the change and
        // public-read after it.
        assertEquals("private", DataManager.getObjectAcl(StandIn.BUCKET, "acl/file.txt"));
        PutObjectACLRequest request = new PutObjectACLRequest(StandIn.BUCKET, "acl/file.txt");
        request.setCannedAcl(CannedAccessControlList.PublicRead);
        ServiceFactory.getProperClientByBucketName(StandIn.BUCKET).putObjectACL(request);
        assertEquals("public-read", DataManager.getObjectAcl(StandIn.BUCKET, "acl/file.txt"));
        // anyone may now read it
        assertArrayEquals(DATA, StandIn.fetch("http://" + ServiceFactory.getEndPointByBucketName(StandIn.BUCKET)
                + "/test-bucket/acl/file.txt"));
    }

    @Test
    public void anArchivedFileIsRestoringThenRestored() throws Exception {
        StandIn.put("cold.bin", DATA, CannedAccessControlList.Private, StorageClass.Archive);
        String cacheKey = StandIn.BUCKET + "cold.bin";
        // Before restoreObject, getRestoreType puts nothing in the cache for bucket plus key, and
        // a direct download fails.
        DataManager.getRestoreType(StandIn.BUCKET, "cold.bin");
        assertFalse(FileListDataModel.restoreTypeCache.containsKey(cacheKey));
        try {
            StandIn.get("cold.bin");
            fail();
        } catch (Exception expected) {
        }

        ServiceFactory.getProperClientByBucketName(StandIn.BUCKET).restoreObject(StandIn.BUCKET, "cold.bin");
        // Right after restoreObject the entry is false, meaning restoring; await polls until it
        // turns true, and the object then downloads.
        DataManager.getRestoreType(StandIn.BUCKET, "cold.bin");
        assertFalse(FileListDataModel.restoreTypeCache.get(cacheKey));
        StandIn.await(() -> {
            DataManager.getRestoreType(StandIn.BUCKET, "cold.bin");
            return FileListDataModel.restoreTypeCache.get(cacheKey);
        });
        assertArrayEquals(DATA, StandIn.get("cold.bin"));
    }
}

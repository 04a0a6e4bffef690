/*
 * Checks that the settings written to Constants.SETTING_FILE come back through SettingService's
 * getters. Counts over their maximum are cut down on save, and missing or unusable values in the
 * file read as defaults. The file is deleted after each test, and the second test relies on
 * starting without it.
 */
package com.melsatix.s3.ks3.explorer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.service.Ks3ClientConfig.PROTOCOL;
import com.melsatix.s3.ks3.explorer.compent.Constants;
import com.melsatix.s3.ks3.explorer.utils.PropertiesTool;

import java.io.File;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class SettingServiceTest {

    private final File settingFile = new File(Constants.SETTING_FILE);

    @After
    public void removeSettings() {
        settingFile.delete();
    }

    @Test
    public void whatTheSettingsPanelSavesIsReadBackOnTheNextStart() {
        // saved in the order SettingsPanel saves them; counts over their maximum are cut down to it
        SettingService.saveConfToFile(3, 30, true, CannedAccessControlList.PublicRead.toString(), 15, 50, 150,
                200, -1, PROTOCOL.https);
        SettingService.saveLoadPageSize(120);

        assertEquals(3, SettingService.getThreadPoolSize(SettingService.uploadThreadKey));
        assertEquals(10, SettingService.getThreadPoolSize(SettingService.downloadThreadKey));
        assertEquals(15, SettingService.getThreadPoolSizeEachTask(SettingService.uploadThreadEachTaskKey));
        assertEquals(20, SettingService.getThreadPoolSizeEachTask(SettingService.downloadThreadEachTaskKey));
        assertTrue(SettingService.useDefaultAcl());
        assertEquals(CannedAccessControlList.PublicRead, SettingService.getDefaultAcl());
        assertEquals(100, SettingService.getRetryCount(SettingService.retryCountKey));
        assertEquals(200, SettingService.getSpeedLimit(SettingService.uploadSpeedLimitKey));
        // The stored -1 reads back as is; the unparsable speed limit further down also reads as
        // -1.
        assertEquals(-1, SettingService.getSpeedLimit(SettingService.downloadSpeedLimitKey));
        assertEquals(PROTOCOL.https, SettingService.getProtocol());
        assertEquals(120, SettingService.getLoadPageSize());

        // either save keeps what the other one stored
        SettingService.saveConfToFile(4, 2, false, CannedAccessControlList.Private.toString(), 2, 2, 3, -1, -1);
        assertEquals(4, SettingService.getThreadPoolSize(SettingService.uploadThreadKey));
        assertEquals(PROTOCOL.https, SettingService.getProtocol());
        assertEquals(120, SettingService.getLoadPageSize());
        // The ten-argument form with http also leaves the page size of 120 untouched.
        SettingService.saveConfToFile(4, 2, false, CannedAccessControlList.Private.toString(), 2, 2, 3, -1, -1, PROTOCOL.http);
        assertEquals(120, SettingService.getLoadPageSize());
    }

    @Test
    public void missingOrUnusableValuesGiveTheDefaults() throws Exception {
        assertFalse(settingFile.exists());
        // With no file, each getter gives its default: page size 10, 2 upload threads, 10 retries,
        // the Private ACL and http.
        assertEquals(10, SettingService.getLoadPageSize());
        assertEquals(2, SettingService.getThreadPoolSize(SettingService.uploadThreadKey));
        assertEquals(10, SettingService.getRetryCount(SettingService.retryCountKey));
        assertEquals(CannedAccessControlList.Private, SettingService.getDefaultAcl());
        assertEquals(PROTOCOL.http, SettingService.getProtocol());
        SettingService.saveLoadPageSize(50); // the first setting saved
        assertEquals(50, SettingService.getLoadPageSize());

        Properties edited = new Properties();
        // Each value is out of range or unusable: 11 upload threads, 21 per task, 101 retries, a
        // non-numeric speed limit, upper-case HTTPS, page size 0 and yes for the flag.
        edited.setProperty(SettingService.uploadThreadKey, "11");
        edited.setProperty(SettingService.uploadThreadEachTaskKey, "21");
        edited.setProperty(SettingService.retryCountKey, "101");
        edited.setProperty(SettingService.uploadSpeedLimitKey, "fast");
        edited.setProperty(SettingService.ks3ClientConfigProtocol, "HTTPS");
        edited.setProperty(SettingService.ks3ClientConfigLoadPageSize, "0");
        edited.setProperty(SettingService.useDefaultAclFlag, "yes");
        PropertiesTool.saveProperties(Constants.SETTING_FILE, edited);

        // Unlike saveConfToFile, which cut 30 down to 10, an over-maximum value in the file reads
        // as the default: 11 gives 2, and 101 retries give 10.
        assertEquals(2, SettingService.getThreadPoolSize(SettingService.uploadThreadKey));
        int cores = Runtime.getRuntime().availableProcessors();
        // The per-task default is half the processor count, or 2 on a single core; for example, 8
        // cores give 4.
        assertEquals(cores > 1 ? cores / 2 : 2,
                SettingService.getThreadPoolSizeEachTask(SettingService.uploadThreadEachTaskKey));
        assertEquals(10, SettingService.getRetryCount(SettingService.retryCountKey));
        assertEquals(-1, SettingService.getSpeedLimit(SettingService.uploadSpeedLimitKey));
        // Upper-case HTTPS is not taken as https, page size 0 gives 10, and yes does not turn the
        // flag on.
        assertEquals(PROTOCOL.http, SettingService.getProtocol());
        assertEquals(10, SettingService.getLoadPageSize());
        assertFalse(SettingService.useDefaultAcl());
    }
}

/*
 * Keeps login settings in the user-root Java Preferences node PREFERENCES_PATH through one lazily
 * built shared instance. The security code is stored only as a HashUtil hash and is checked by
 * hashing the candidate. The access key, secret key and bucket name are stored encrypted with a
 * caller-supplied password and must be read back with the same password. Missing entries read as
 * empty strings, and clearConfig removes all four entries.
 */
package com.melsatix.s3.ks3.explorer.services;

import com.melsatix.s3.ks3.explorer.compent.StringUtils;
import com.melsatix.s3.ks3.explorer.services.codec.EncryptionService;
import com.melsatix.s3.ks3.explorer.services.codec.HashUtil;

import java.util.prefs.Preferences;

/**
 * 配置信息
 */
public class PreferenceService {

    /** ks3bucket-explorer 配置文件的路径 UserRoot */
    public static final String PREFERENCES_PATH = "com.melsatix.s3.ks3.explorer";

    /**
     * 配置信息-AccessKey
     */
    private final String SECURITY_ACCESS_KEY = "SECURITY_ACCESS_KEY";

    /**
     * 配置信息-SecertKey
     */
    private final String SECURITY_SECERT_KEY = "SECURITY_SECERT_KEY";

    /**
     * 配置信息-SecertCode
     */
    private final String SECURITY_CODE_KEY = "SECURITY_CODE_KEY";

    /**
     * 配置信息-BUCKET_NAME
     */
    private final String SECURITY_BUCKET_NAME = "SECURITY_BUCKET_NAME";
    /**
     * One static EncryptionService is shared by every encrypt and decrypt call.
     */
    private static EncryptionService encryptionService = new EncryptionService();
    private Preferences prefs;
    private static PreferenceService instance;
    private PreferenceService() {
        this.prefs = Preferences.userRoot().node(PREFERENCES_PATH);
    }

    /**
     * Synchronized, so threads racing on the first call all get the same instance and the same
     * preferences node.
     */
    public static synchronized PreferenceService getInstance() {
        if(instance==null){
            instance = new PreferenceService();
        }
        return instance;
    }

    /**
     * 获取配置项
     */
    private String getConfigItem(String key) {
        // Absent keys read as "", so callers test for blankness rather than null.
        return prefs.get(key, "");
    }

    /**
     * 判断是否存在密钥
     *
     */
    public boolean existSecurityCode() {
        try {
            // Requires the code hash, the access key and the secret key; the bucket name is
            // optional. Any exception while reading the store gives false.
            return StringUtils.isNotBlank(this.getSecurityCode()) && StringUtils.isNotBlank(this.prefs.get(SECURITY_ACCESS_KEY,""))
                && StringUtils.isNotBlank(this.prefs.get(SECURITY_SECERT_KEY, ""));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 验证密钥
     *
     */
    public boolean verifySecurityCode(String source) {
        String hash = HashUtil.getHash(source);
        // A blank hash is rejected first, so an unset stored code ("") can never match.
        if(StringUtils.isBlank(hash)){
            return false;
        }
        return hash.equals(getSecurityCode());

    }

    /**
     * 获取配置的密钥
     *
     */
    public String getSecurityCode() {
        return getConfigItem(SECURITY_CODE_KEY);
    }

    /**
     * 获取AccessKey
     *
     */
    public String getAccessKey(String password) throws Exception {
        return encryptionService.decrypt(this.getConfigItem(SECURITY_ACCESS_KEY),password);
    }


    /**
     * 获取SecertKey
     *
     */
    public String getSecretKey(String password) throws Exception {
        return encryptionService.decrypt(this.getConfigItem(SECURITY_SECERT_KEY),password);
    }

    /**
     * 获取BucketName
     *
     */
    public String getBucketName(String password) throws Exception {
        String bucketNameTemp = this.getConfigItem(SECURITY_BUCKET_NAME);
        String bucketName = null;
        // Returns null rather than an empty string when no bucket name was saved, and decrypts
        // only a non-blank stored value.
        if(StringUtils.isNotBlank(bucketNameTemp)){
            bucketName =  encryptionService.decrypt(this.getConfigItem(SECURITY_BUCKET_NAME),password);
        }
        return bucketName;
    }

    /**
     * 设置密钥
     *
     */
    public void setSecurityCode(String securityCode) {
         prefs.put(SECURITY_CODE_KEY, HashUtil.getHash(securityCode));
    }

    /**
     * 设置AccessKey
     *
     */
    public void setAccessKey(String value,String password) throws Exception {
         prefs.put(SECURITY_ACCESS_KEY, encryptionService.encrypt(value,password));
    }

    /**
     * 设置BUCKET_NAME
     */
    public void setBucketName(String value, String password) throws Exception {
        prefs.put(SECURITY_BUCKET_NAME, encryptionService.encrypt(value, password));
    }

    /**
     * 设置SecertKey
     *
     */
    public void setSecretKey(String value,String password) throws Exception {
         prefs.put(SECURITY_SECERT_KEY, encryptionService.encrypt(value,password));
    }

    /**
     * 清除配置.
     *
     */
    public void clearConfig() {
        // Removes the code hash and all three encrypted values, after which existSecurityCode
        // returns false.
        this.prefs.remove(SECURITY_CODE_KEY);
        this.prefs.remove(SECURITY_ACCESS_KEY);
        this.prefs.remove(SECURITY_SECERT_KEY);
        this.prefs.remove(SECURITY_BUCKET_NAME);
    }
}

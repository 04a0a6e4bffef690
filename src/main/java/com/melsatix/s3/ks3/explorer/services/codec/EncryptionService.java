/*
 * Encrypts strings with AESEncryption under a key hashed from a password. The UTF-8 bytes are
 * padded to whole 16-byte blocks and the result is returned as Base64 text; decrypt reverses these
 * steps.
 */
package com.melsatix.s3.ks3.explorer.services.codec;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * 用安全密码加密/解密保存在配置中的值, 密文为Base64文本
 */
public class EncryptionService {

    private static final int BLOCK_SIZE = 16;

    public String encrypt(String value, String password) throws Exception {
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        // AESEncryption只加密整块, 补齐到16字节的整数倍(至少一块), 末字节记录补了几个字节
        int pad = BLOCK_SIZE - data.length % BLOCK_SIZE;
        byte[] padded = Arrays.copyOf(data, data.length + pad);
        Arrays.fill(padded, data.length, padded.length, (byte) pad);
        return Base64.encodeBase64String(AESEncryption.encrypt(padded, key(password)));
    }

    public String decrypt(String value, String password) throws Exception {
        byte[] padded = AESEncryption.decrypt(Base64.decodeBase64(value), key(password));
        // The pad is at most 16, so the signed byte reads as a positive count of bytes to drop.
        int pad = padded[padded.length - 1];
        return new String(padded, 0, padded.length - pad, StandardCharsets.UTF_8);
    }

    /**
     * SHA-256 of the password gives the 32 bytes of an AES-256 key.
     */
    private byte[] key(String password) {
        return DigestUtils.sha256(password);
    }
}

/*
 * Encrypts and decrypts byte arrays with AES in ECB mode without padding, which only accepts whole
 * 16-byte blocks. Both directions split the input the same way. Arrays shorter than 16 bytes pass
 * through unchanged. Otherwise the leading length % 16 bytes stay as plain bytes in front, and the
 * block-aligned remainder goes through the cipher. On success the output is as long as the input,
 * and decrypt with the same key undoes encrypt.
 */
package com.melsatix.s3.ks3.explorer.services.codec;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AESEncryption {

    private static final String KEY_ALGORITHM = "AES";
    /**
     * With no padding, cipher.doFinal needs a multiple of 16 bytes, which is why encrypt and
     * decrypt trim the input before calling it.
     */
    private static final String DEFAULT_CIPHER_ALGORITHM = "AES/ECB/Nopadding";

    /**
     *生成密钥
     * */
    public static byte[] generateSecretKey() {
        KeyGenerator kg = null;
        try {
            kg = KeyGenerator.getInstance(KEY_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // A 256-bit key size makes getEncoded return a 32-byte key.
        kg.init(256);
        SecretKey secretKey = kg.generateKey();
        return secretKey.getEncoded();
    }

    /**
     * 加密
     */
    public static byte[] encrypt(byte[] data, byte[] key){
        try {

            if(data.length<16){
                return data;
            }
            byte[] append =null;
            // Example: 37 bytes gives 37 % 16 = 5, so bytes 0–4 are copied into append unchanged
            // and bytes 5–36 (32 bytes, two blocks) become the data to encrypt.
            if(data.length%16!=0) {
                append = new byte[data.length % 16];
                System.arraycopy(data,0,append,0,append.length);
                if(data.length/16>0){
                    byte[] _data =new byte[data.length-data.length%16];
                    System.arraycopy(data,append.length,_data,0,data.length-data.length%16);
                    data =_data;
                }
            }
            Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, KEY_ALGORITHM));
            byte[] encryData = cipher.doFinal(data);
            // The plain leading bytes go back in front of the ciphertext. With no padding the
            // ciphertext is as long as the trimmed data, so the result has the original length.
            if(append!=null){
                byte[] _encryData =new byte[data.length+append.length];
                System.arraycopy(append,0,_encryData,0,append.length);
                System.arraycopy(encryData,0,_encryData,append.length,encryData.length);
                encryData =_encryData;
            }
            return encryData;
        }catch (Exception e){
            e.printStackTrace();
            return data;
        }
    }

    /**
     * 解密
     * */
    public static byte [] decrypt(byte[] data, byte[] key) {
        try {
            if(data.length<16){
                return data;
            }
            byte[] append =null;
            // This is the same split as encrypt, so the plain prefix that encrypt left in front is
            // peeled off again and only the block-aligned ciphertext reaches the cipher.
            if(data.length%16!=0) {
                append = new byte[data.length % 16];
                System.arraycopy(data,0,append,0,append.length);
                if(data.length/16>0){
                    byte[] _data =new byte[data.length-data.length%16];
                    System.arraycopy(data,append.length,_data,0,data.length-data.length%16);
                    data =_data;
                }
            }
            Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, KEY_ALGORITHM));
            byte[] decryData = cipher.doFinal(data);
            if(append!=null){
                byte[] _decryData =new byte[data.length+append.length];
                System.arraycopy(append,0,_decryData,0,append.length);
                System.arraycopy(decryData,0,_decryData,append.length,decryData.length);
                decryData =_decryData;
            }
            return decryData;
        }catch (Exception e){
            e.printStackTrace();
            return data;
        }
    }

}

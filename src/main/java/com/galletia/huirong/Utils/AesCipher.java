/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS7 padding, producing Base64 text and
 * reading Base64 input. Each call rehashes the key string with SHA-256 into a 32-byte key and
 * rebuilds the cipher into the instance fields. Encrypt and decrypt therefore interoperate
 * whenever they get the same key string.
 */
package com.galletia.huirong.Utils;

import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    private Cipher cipher;
    private SecretKeySpec keySpec;
    private AlgorithmParameterSpec ivSpec;

    /**
     * The IV is the same 16 zero bytes on every call, so encrypt and decrypt agree without passing
     * an IV along with the data.
     */
    private AlgorithmParameterSpec createIv() {
        final byte[] iv = new byte[16];
        for (int i = 0; i < iv.length; i++) {
            iv[i] = 0;
        }
        return new IvParameterSpec(iv);
    }

    /**
     * SHA-256 always yields 32 bytes, so the copy takes the whole digest and the key is 256 bits
     * whatever the length of the key string.
     */
    private AlgorithmParameterSpec initWithKey(String key) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(key.getBytes("UTF-8"));
        byte[] keyBytes = new byte[32];
        System.arraycopy(md.digest(), 0, keyBytes, 0, keyBytes.length);
        cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        keySpec = new SecretKeySpec(keyBytes, "AES");
        return createIv();
    }

    public String encrypt(String text, String key) throws Exception {
        ivSpec = initWithKey(key);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        byte[] encryptData = cipher.doFinal(text.getBytes("UTF-8"));
        // encodeBase64Simple adds no line breaks, so the result is a single line.
        return new String(Base64.encodeBase64Simple(encryptData), "UTF-8");
    }

    public String decrypt(String text, String key) throws Exception {
        ivSpec = initWithKey(key);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        byte[] encryptData = text.getBytes("UTF-8");
        // decodeBase64 drops every character outside the alphabet, so line breaks or spaces in the
        // ciphertext do no harm.
        byte[] base64Data = Base64.decodeBase64(encryptData);
        byte[] decryptData = cipher.doFinal(base64Data);
        return new String(decryptData, "UTF-8");
    }

    /**
     * Returns null rather than an empty string for null or empty input. Each byte is masked to
     * 0..255 and zero-padded to two digits, e.g. 0x0A gives "0a" and -1 gives "ff".
     */
    public static String toHex(byte[] buf) {
        if (buf == null || buf.length == 0)
            return null;
        StringBuffer result = new StringBuffer("");
        int i = 0;
        int len = buf.length;

        for (i = 0; i < len; i++) {
            int value = buf[i] & 0xFF;

            String hexStr = Integer.toHexString(value);// 得到十六进制字符串
            if (hexStr.length() < 2) {
                result.append(0);
            }
            result.append(hexStr);
        }
        return result.toString();
    }

}

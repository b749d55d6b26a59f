/*
 * Offers hashing and encryption helpers: an MD5-based hex digest, a position-dependent hex form of
 * passwords, and constant-time string comparison. It also offers AES-CBC encryption whose key and
 * IV both come from the secret given to the constructor. Key and IV are derived deterministically,
 * so only an instance built from the same secret can decrypt an instance's output.
 */
package com.quanotra.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PasswordDigest {

    private String aesSecretKey = "";
    private String aesIv = "";

    /**
     * 建構子
     * @param str 密鑰字串
     */
    public PasswordDigest(String str) throws IllegalArgumentException {
        if (str == null || str.isEmpty()) throw new  IllegalArgumentException("'security_key' is undefined");
        // The first 16 digest characters form a 16-byte AES key, and the IV is those characters
        // reversed.
        this.aesSecretKey = PasswordDigest.digest(str).substring(0, 16);
        this.aesIv = new StringBuilder(this.aesSecretKey).reverse().toString();
    }

    /**
     * 轉換原始密碼
     * @param obj 原始密碼
     * @return 輸出結果
     */
    public static String convertPassword (Object obj) {
        // The argument must be a String, or the cast throws. Bytes at indexes 0, 3, 6 and so on
        // get 97 added, and every value is written as unpadded hex. So "AB" gives 65+97=162 "a2"
        // then 66 "42", making "a242", while a negative byte such as -61 at index 1 prints as
        // "ffffffc3".
        byte[] miBarray = ((String)obj).getBytes();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < miBarray.length; i++) {
            int b = miBarray[i];
            int v = (b + ((i%3==0) ? 97 : 0));
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }

    /**
     * MD5編碼
     * @param data 原始字串
     * @return 編碼結果
     */
    public static String digest(String data) {
        try {
            MessageDigest MD5 = MessageDigest.getInstance("MD5");
            MD5.reset();
            StringBuilder sb = new StringBuilder();
            // A null input is hashed as the empty string.
            if (data == null) data = new String();
            byte[] bin = MD5.digest(data.getBytes());
            for (int i = 0; i < bin.length; i++) {    // for 把byte轉成16進位字串
                // Each signed byte is shifted by 128 into 0..255 and then written as two hex
                // digits, so 0 becomes "80" and -128 becomes "00". The 16 MD5 bytes always give 32
                // characters.
                if ((bin[i]+128) < 16) sb.append('0');
                sb.append(Integer.toHexString(bin[i]+128));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // The method returns null when no MD5 provider exists.
            return null;
        }
    }

    /**
     * APISecurity's key list stays Base64-hidden in the code: this decoder is not written.
     */
    public static String BASE64Decode(String text) {
        throw new UnsupportedOperationException("the hidden key list is not decoded");
    }

    /**
     * MessageDigest Comparison to Avoid Timing Attacks
     */
    public static boolean isEqual(String str1, String str2) {
        // Either string being null throws; the bytes compared are in the platform default charset.
        return MessageDigest.isEqual(str1.getBytes(), str2.getBytes());
    }
    public static boolean isNotEqual(String str1, String str2) {
        return !PasswordDigest.isEqual(str1, str2);
    }

    public String aesEncrypt(String content) {
        return aesEncryptOrDecrypt(Cipher.ENCRYPT_MODE, content, this.aesSecretKey, this.aesIv);
    }

    public String aesDecrypt(String content) {
        return aesEncryptOrDecrypt(Cipher.DECRYPT_MODE, content, this.aesSecretKey, this.aesIv);
    }

    /**
     * Runs AES/CBC/PKCS5Padding with the key's UTF-8 bytes, which must be 16, 24 or 32 long.
     * Encryption returns Base64 and decryption expects Base64. Any failure, such as a wrong key,
     * bad padding or malformed Base64, comes back as null.
     */
    private String aesEncryptOrDecrypt(int mode, String data, String secretKey, String Iv) {
        try {
            // 建置用來加解密的對稱式金鑰
            SecretKeySpec skeySpec = new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "AES");
            // 建置加解密工具
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // 初始化此 cipher 物件，並需給它密鑰
            if (Iv != null && Iv.length() > 0) cipher.init(mode, skeySpec, new IvParameterSpec(Iv.getBytes(StandardCharsets.UTF_8)));
            else cipher.init(mode, skeySpec);

            // 加解密處理
            if (mode == Cipher.ENCRYPT_MODE) {
                byte[] encryptedData = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
                // 使用 base64 將加密後的資料進行編碼
                return Base64.getEncoder().encodeToString(encryptedData);
            }
            // On the decrypt path the input is Base64-decoded before the cipher runs, and the
            // plaintext is read back as UTF-8.
            byte[] original = cipher.doFinal(Base64.getDecoder().decode(data));
            return new String(original, StandardCharsets.UTF_8);
        }
        catch (Exception ex) {
            return null;
        }
    }

    public static void main(String[] args) {
        // Checks an AES round trip and that digest gives the same output for the same input.
        PasswordDigest test = new PasswordDigest("library");
        String aesCiphertext = test.aesEncrypt("test");
        System.out.println("aesEncrypt: " + aesCiphertext);
        System.out.println("aesDecrypt: " + "test".equals(test.aesDecrypt(aesCiphertext)));

        String md5Ciphertext = PasswordDigest.digest("test2");
        System.out.println("digest: " + md5Ciphertext);
        System.out.println("isEqual: " + PasswordDigest.isEqual(md5Ciphertext, PasswordDigest.digest("test2")));
    }
}

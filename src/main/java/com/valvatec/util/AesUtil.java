/*
 * Provides AES encryption keyed by a text password: buildKey fits the password to 16 characters,
 * the CBC pair turns UTF-8 text into uppercase hex and back, and the ECB pair works on raw bytes
 * with no padding. The cipher helpers catch their own exceptions, print the trace and return null,
 * so callers must check for null. Output from one side decrypts only with the same key rule and
 * fixed IV.
 */
package com.valvatec.util;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * aes加解密
 */
public final class AesUtil {

    /**
     * Pads a null or short key with '0' and cuts a long one to 16 chars for a 128-bit key, e.g.
     * "abc" plus thirteen zeros. The cut counts chars, so non-ASCII text gives more than 16 UTF-8
     * bytes.
     */
    private static SecretKeySpec buildKey(String key) {
        int bit = 128;
        if (key == null) {
            key = "";
        }
        StringBuffer staffKey = new StringBuffer(bit / 8);
        staffKey.append(key);
        while (staffKey.length() < bit / 8) {
            staffKey.append("0");
        }

        if (staffKey.length() > bit / 8) {
            staffKey.setLength(bit / 8);
        }
        byte[] data = null;
        try {
            data = staffKey.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        //返回基于此字节数组的默认名称的新密钥。
        return new SecretKeySpec(data, "AES");
    }

    /**
     * 加密  CBC 加密
     */
    private static byte[] encryptCbc(byte[] cleartext, String key) {
        byte[] result = null;
        try {
            SecretKeySpec skeySpec = buildKey(key);
            /*算法/模式/填充模式*/
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is the bytes of a fixed string that decryptCbc repeats, so both directions
            // match.
            IvParameterSpec iv = new IvParameterSpec("0102030405060708".getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            result = cipher.doFinal(cleartext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String encryptHex(String cleartext, String key) {
        byte[] byteSrc = null;
        try {
            byteSrc = cleartext.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] byteEnc = encryptCbc(byteSrc, key);
        StringBuffer sb = new StringBuffer(byteEnc.length * 2);
        //将字节数组中每个字节拆解成2位16进制整数 由于是补码形式，因此位0xFF; ；
        for (int i = 0; i < byteEnc.length; i++) {
            // Masking with 0xFF keeps negative bytes positive, e.g. -1 gives "ff" rather than
            // "ffffffff"; 16 cipher bytes give 32 hex characters.
            String hex = Integer.toHexString(byteEnc[i] & 0xFF);
            if (hex.length() == 1) {
                //如果是十六进制的0F，默认只显示F，此时需要补一个0
                sb.append("0");
            }
            sb.append(hex);
        }
        return sb.toString().toUpperCase();
    }


    private static byte[] decryptCbc(byte[] encrypted, String key) {
        try {
            SecretKeySpec skeySpec = buildKey(key);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec("0102030405060708".getBytes());
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            byte[] original = cipher.doFinal(encrypted);
            return original;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static String decryptHex(String hex, String key) {

        byte[] arr = null;
        try {
            // Shorter input becomes an empty array; an odd last character is dropped since l
            // rounds down (length 5 gives 2 bytes). A bad hex pair leaves arr null, which
            // decryptCbc turns into null.
            if (hex == null || hex.length() < 2) {
                arr = new byte[0];
            } else {
                hex = hex.toLowerCase();
                int l = hex.length() / 2;
                arr = new byte[l];
                for (int i = 0; i < l; i++) {
                    arr[i] = (byte) (Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16) & 0xFF);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            arr = null;
        }
        arr = decryptCbc(arr, key);
        if (arr != null) {
            try {
                return new String(arr, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    public static byte[] decryptEcb(byte[] arr, String pwd) {
        try {
            SecretKeySpec skeySpec = buildKey(pwd);
            // With NoPadding the input length must be a multiple of 16 bytes, or doFinal throws
            // and null is returned.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] original = cipher.doFinal(arr);
            return original;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }


    /**
     * Same length rule: 20 input bytes fail inside and give null.
     */
    public static byte[] encryptEcb(byte[] str, String pwd) {

        byte[] result = null;
        try {
            SecretKeySpec skeySpec = buildKey(pwd);

            /*算法/模式/填充模式*/
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            result = cipher.doFinal(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}

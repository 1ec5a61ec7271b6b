/*
 * Computes MD5 digests and renders them as lowercase hex. string2MD5 hashes the UTF-8 bytes of a
 * string, and getMD5StringFromByteArray hashes raw bytes; both use getStringFromByteArray for
 * formatting. Either method returns "" instead of throwing when the digest cannot be produced.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hasher
 */
public class Hash {
    /**
     * 文字列をMD5でハッシュ化した文字列(32文字)を返す
     *
     * @param key
     *            ハッシュを取る文字列
     * @return ハッシュ(32文字)
     */
    @NonNull
    public static String string2MD5(@NonNull String key) {
        MessageDigest md;
        byte[] messageDigest = null;
        try {
            // MD5インスタンスの生成
            md = MessageDigest.getInstance("MD5");
            // 文字列を渡す
            md.update(key.getBytes("UTF-8"));
            // ダイジェストを取得する
            messageDigest = md.digest();
        }catch (UnsupportedEncodingException e) {
            OmoteLog.e("Unsupported Encoding.");
            // A successful result is always 32 characters, so "" can only mean one of these
            // failures.
            return "";
        } catch (NoSuchAlgorithmException e) {
            OmoteLog.e("Failed to convert '%s' to MD5." , key);
            return "";
        }
        return getStringFromByteArray(messageDigest);
    }


    @NonNull
    public static String getMD5StringFromByteArray(@NonNull final byte[] key){
        MessageDigest md;
        byte[] messageDigest = null;
        try {
            // MD5インスタンスの生成
            md = MessageDigest.getInstance("MD5");
            // 文字列を渡す
            md.update(key);
            // ダイジェストを取得する
            messageDigest = md.digest();
        } catch (NoSuchAlgorithmException e) {
            OmoteLog.e("Failed to convert to MD5.");
            return "";
        }
        return getStringFromByteArray(messageDigest);
    }


    @NonNull
    private static String getStringFromByteArray(@NonNull byte[] hash) {
        // 16進表記に変換
        StringBuilder messageDigestMD5 = new StringBuilder();
        for (byte digest : hash) {
            // Bytes below 0x10 get a leading "0" so each byte yields two characters and a 16-byte
            // digest yields 32; 0x0A becomes "0a", not "a".
            if ((digest & 0xff) < 0x10) {
                // Masking with 0xFF turns the signed byte into 0 to 255; without it, byte -1 would
                // print as "ffffffff" instead of "ff".
                messageDigestMD5.append("0").append(Integer.toHexString(0xFF & digest));
            } else {
                messageDigestMD5.append(Integer.toHexString(0xFF & digest));
            }
        }
        return messageDigestMD5.toString();
    }
}

/*
 * Static helpers that read app and device data from Android: manifest meta-data, a hashed device
 * identifier, and a Base64 hash of the signing certificate. getDeviceIdentifierId chains
 * getDeviceSerialNumber, sha1hash and hashWithAlgorithm to build a lowercase hex SHA-1 string.
 * Failures are logged through Logger or turned into null or empty results rather than thrown.
 */
package com.milevo.mobill.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 어플리케이션 전체 또는 App이 실행되는 단말에 대한 정보를 제공합니다.
 */
public class ApplicationUtils {

    private static final String TAG = "[ApplicationManager]";

    private static final String HASH_ALGORITHM_SHA1 = "SHA-1";

    public static Bundle getAndroidManifestMetaData(Context context) {
        Bundle retMetaData = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is itself null when the manifest declares no meta-data, so callers must
            // handle null both for a missing package and for an empty manifest.
            retMetaData = ai.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(e, "%s", e.getMessage());
        }
        return retMetaData;
    }

    /**
     * Device별 고유값으로 ANDROID_ID와 SERIAL 값을 조합후 hash한 값을 반환 합니다.
     *
     * <p>
     *     <b>ANDROID_ID</b>: Returns the Android ID as an unsigned 64-bit hex string<br>
     *     <b>SERIAL</b>: A hardware serial number, if available. Alphanumeric only, case-insensitive
     * </p>
     * @param context Context
     * @return device 고유값 생성에 실패하면 null 을 반환한다
     */
    public static String getDeviceIdentifierId(Context context) {
        String androidIdStr = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID short-circuits to null; otherwise the serial, possibly empty, is
        // appended before hashing, giving a 40-character hex string.
        return androidIdStr == null ? null : sha1hash(androidIdStr+getDeviceSerialNumber());
    }

    /**
     * App의 keyHash를 리턴함
     * @param context Context
     * @return Key Hash를 리턴함
     */
    public static final String getKeyHash(Context context) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Returns inside the loop, so only the first signature is hashed; with no signatures
            // the method falls through to the empty string. Base64.DEFAULT ends the result with a
            // newline.
            for (Signature signature: packageInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                return Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.d("getKeyHas Error:%s", e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Logger.d("getKeyHas Error:%s", e.getMessage());
        }
        return "";
    }
    private static String getDeviceSerialNumber() {
        try {
            // Read reflectively as a static field; any exception, including a missing field,
            // yields "".
            return (String) Build.class.getField("SERIAL").get(null);
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String sha1hash( String toHash ){
        return hashWithAlgorithm( HASH_ALGORITHM_SHA1, toHash );
    }

    private static String hashWithAlgorithm( String algorithm, String toHash) {
        String hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            // getBytes uses the platform default charset.
            byte[] bytes = toHash.getBytes();
            digest.update(bytes);
            bytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes ) {
                // Two hex digits per byte, high nibble first; for b = -91 (0xA5), (b >> 4) & 0xf
                // is 10 and b & 0xf is 5, giving "a5".
                sb.append(Integer.toHexString((b >> 4) & 0xf));
                sb.append(Integer.toHexString((b >> 0) & 0xf));
            }
            hash = sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        // Stays null if the algorithm is unavailable.
        return hash;
    }
}

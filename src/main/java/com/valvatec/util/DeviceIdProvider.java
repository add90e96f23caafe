/*
 * Produces an id string for the device and keeps it so that later calls return the same value.
 * getDeviceId2 looks first in a system setting, then in an AES-encrypted file on external storage.
 * Failing both, it derives the id from the IMEI, a reshaped Android id and a random number, and
 * writes it to that file. A file hit is copied into the setting, so the next call stops at the
 * first lookup. If a permission is missing or any step throws, it falls back to an id kept in app
 * preferences.
 */
package com.valvatec.util;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.valvatec.prefs.AppPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The DeviceIdProvider generate a app-only device id using device's imei and
 * android id
 *
 */
public final class DeviceIdProvider {

	/**
	 * The key that prefixes the stored line, as "devKey=<id>"; the reader accepts only a line with
	 * this exact key.
	 */
	static final String CONFIGKEY = "devKey";

	public static String getDeviceId2(Context context) {
		String deviceId = null;
		try {

			// A denied permission throws SecurityException, which the outer catch handles, so the
			// settings-and-file path is used only when all three are held.
			checkPermission(context, permission.WRITE_SETTINGS);
			checkPermission(context, permission.READ_PHONE_STATE);
			checkPermission(context, permission.WRITE_EXTERNAL_STORAGE);
			deviceId = Settings.System.getString(context.getContentResolver(),
					"com_xmode_setting_device_id");
			if (TextUtils.isEmpty(deviceId)) {
				deviceId = getExternalDeviceId(CONFIGKEY);
				if (TextUtils.isEmpty(deviceId)) {
					String imei = Settings.System.getString(
							context.getContentResolver(),
							"com_xmode_setting_imei");
					// The IMEI, Android id and random part are each cached in their own setting,
					// so a later rebuild reuses the same inputs and gives the same id. An empty
					// value does not count as cached and is read again next time.
					if (TextUtils.isEmpty(imei)) {
						imei = getImei(context);
						Settings.System.putString(context.getContentResolver(),
								"com_xmode_setting_imei", imei);
					}

					String aid = Settings.System.getString(
							context.getContentResolver(),
							"com_xmode_android_id");
					if (TextUtils.isEmpty(aid)) {
						aid = getAndroidId(context);
						Settings.System
								.putString(context.getContentResolver(),
										"com_xmode_android_id", aid);
					}
					String uuid = Settings.System.getString(
							context.getContentResolver(), "com_xmode_uuid");
					if (TextUtils.isEmpty(uuid)) {
						// Clearing the top four bits and then setting bit 62 keeps the number
						// between 2^62 (4611686018427387904) and 0x4fffffffffffffff, so the text
						// is always 19 digits.
						uuid = String.valueOf((new Random().nextLong() & 0x0fffffffffffffffL) | 0x4000000000000000L);
						Logger2.d("random" + uuid);
						Settings.System.putString(
								context.getContentResolver(),
								"com_xmode_uuid", uuid);
					}
					
					
					String deviceInfo = imei+aid+uuid;
					
					// Format is "<md5 of imei+aid+uuid>|<imei>"; when no IMEI is available the
					// string ends with "|".
					deviceId = PasswordHasher.md5(deviceInfo)+"|"+imei;
					
					// CONFIGKEY is a non-empty constant, so this branch always runs.
					if(!TextUtils.isEmpty(CONFIGKEY)){
						StringBuffer buffer = new StringBuffer();
						buffer.append(CONFIGKEY).append("=").append(deviceId);
						FileWriter fw = null;
						File f = new File(Environment
								.getExternalStorageDirectory(), "mask/.xdev");
						try {
							new File(f.getParent()).mkdirs();
							fw = new FileWriter(f, false);
							byte txt[] = buffer.toString().getBytes("utf-8");
							// Key and IV both come from the same 16-byte constant;
							// getExternalDeviceId decrypts with the identical pair, so both
							// methods must change together.
							SecretKeySpec skeySpec = new SecretKeySpec(
									"AES_KEY_16_BYTES".getBytes(), "AES");
							Cipher cipher = Cipher
									.getInstance("AES/CBC/PKCS5Padding");
							cipher.init(Cipher.ENCRYPT_MODE, skeySpec,
									new IvParameterSpec("AES_KEY_16_BYTES"
											.getBytes()));
							byte[] encrypted = cipher.doFinal(txt);
							String mima = new String(Base64.encode(encrypted,
									Base64.DEFAULT), "utf-8");
							// Write failures are only printed; the id is still returned, and the
							// next call derives it again from the cached setting inputs.
							fw.write(mima);
							fw.flush();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (Exception e2) {
							e2.printStackTrace();
						} finally {
							if (fw != null) {
								try {
									fw.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				} else {
					Settings.System.putString(context.getContentResolver(),
							"com_xmode_setting_device_id", deviceId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The fallback id hashes "com.xmode" plus IMEI plus Android id, without the random
			// part, so it differs from the id built by the main path.
			AppPreferences pref = new AppPreferences(context);
			deviceId = pref.getMyAppDeviceInfos();
			
			if (TextUtils.isEmpty(deviceId)) {
				String imei = getImei(context);
				deviceId = PasswordHasher.md5("com.xmode"+imei+getAndroidId(context))+"|"+imei;
				pref.setMyAppDeviceInfos(deviceId);
			}
		}
		
		Logger2.d("deviceId:"+deviceId);
		return deviceId;
	}
	
	/**
	 * Returns "" rather than null when there is no telephony id, when reading it fails or when the
	 * value cannot be converted.
	 */
	private static String getImei(Context context) {
		String imei = "";
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
			// The fifteen-zero value is treated like a missing id.
			if(imei == null || "000000000000000".equals(imei)){
				imei = null;
			}else{
				if(imei.contains("A") || imei.contains("B")|| imei.contains("C")|| imei.contains("D")|| imei.contains("E")|| imei.contains("F")
						|| imei.contains("a") || imei.contains("b")|| imei.contains("c")|| imei.contains("d")|| imei.contains("e")|| imei.contains("f")){
					try{
						// A value with hex letters is parsed as base 16 and replaced by its
						// decimal form; "A1" becomes "161". A value too large for a long throws
						// and ends as "".
						Long imeiInt =Long.valueOf(imei, 16);
						imei = imeiInt.toString();
					}catch(Exception e){
						imei = null;
					}
				}
			}
			
			if(imei!=null){
				Logger2.d("getDeviceIMEI:" + imei);
			}else{
				imei = "";
			}
			
			
		} catch (Exception e) {

			e.printStackTrace();
			imei = "";
		}
		return imei;
	}

	@SuppressWarnings("deprecation")
	private static String getAndroidId(Context context) {
		String aid = null;
		try {
			aid = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			
			if(aid!=null  && aid.length()>5){
				byte[] b = aid.getBytes();
				// Setting the first hex digit to '1' keeps a 16-digit id under the signed long
				// limit, so Long.valueOf does not overflow; a longer id still throws.
				b[0] = '1';
				aid = new String(b);
				Logger2.d("aid:"+aid);
				Long aidInt = Long.valueOf(aid, 16);
				// Setting bit 60 keeps the result between 2^60 (1152921504606846976) and
				// 0x1fffffffffffffff, so a shorter id also gives 19 digits.
				aidInt =  aidInt & 0x0fffffffffffffffL | 0x1000000000000000L;
				aid = aidInt.toString();
			}else{
				aid = null;
			}
		} catch (Exception e) {
			Logger2.d("aid is Exception");
			aid = null;
		}
		
		
		if(aid!=null){
			Logger2.d("androidid:"+aid);
		}else{
			aid = "";
		}
		
		
		return aid;
	}

	private static void checkPermission(Context context, String permission) {
		// Checks the caller of a current IPC as well as this process.
		int result = context.checkCallingOrSelfPermission(permission);
		if (result == PackageManager.PERMISSION_DENIED) {
			throw new SecurityException("Permission Denial: requires permission "
					+ permission);
		}
	}

	/**
	 * Returns "" when the file is missing, cannot be read or decrypted, or does not hold exactly
	 * one "=" with the matching key; an md5 hex string plus "|" and digits never contains "=".
	 */
	private static String getExternalDeviceId(String configKey) {
		String deviceId = "";
		if (!TextUtils.isEmpty(configKey)) {
			File sdRootRead = Environment.getExternalStorageDirectory();
			File fRead = new File(sdRootRead, "mask/.xdev");
			if (!fRead.exists()) {
				return deviceId;
			}
			try {
        FileReader fReader = new FileReader(fRead);
        BufferedReader reader = new BufferedReader(fReader);
        String strs = null;

        StringBuffer strBuffer = new StringBuffer();
        while ((strs = reader.readLine()) != null) {
        	strBuffer.append(strs);
        	// Lines are joined again with separators because Base64 DEFAULT output, as written by
        	// getDeviceId2, is itself broken into lines.
        	strBuffer.append("\r\n");
        }							

				reader.close();
				byte[] mima = strBuffer.toString().getBytes("utf-8");
				mima = Base64.decode(mima, Base64.DEFAULT);
				byte keyb[] = "AES_KEY_16_BYTES".getBytes();
				SecretKeySpec skeySpec = new SecretKeySpec(keyb, "AES");
				Cipher cipher  = Cipher.getInstance("AES/CBC/PKCS5Padding");
				byte ivb[]  = "AES_KEY_16_BYTES".getBytes();
				cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(ivb));
				byte[] original = cipher.doFinal(mima);
				String str3 = new String(original);
				String resKey[] = str3.split("=");
				if(resKey !=null && resKey.length==2 && configKey.equals(resKey[0])){
					deviceId = resKey[1];
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Logger2.d("getExternalDeviceId :" + deviceId);
		}
		return deviceId;
	}
}

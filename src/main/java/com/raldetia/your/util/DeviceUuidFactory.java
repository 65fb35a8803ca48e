/*
 * Resolves one device UUID per process through a lazily built singleton and stores it in private
 * preferences. The constructor reads the stored value, the shared-storage file and the Android id
 * every time, takes the first usable one in that order, and records a source tag. The constructor
 * never writes the shared-storage copy: callers check needReSaveUuidToSd and then call
 * saveDeviceUuidToSD. getRawMacAddr has nothing to do with the UUID and only formats the wlan0
 * hardware address.
 */
package com.raldetia.your.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

/**
 * One UUID per device, kept in the app's preferences and copied to a file on the shared storage so
 * that it survives a reinstall. It comes from the preferences, else that file, else the Android id,
 * else chance; getDeviceUuidFrom tells which.
 */
public class DeviceUuidFactory {
    private static final String PREFS_FILE = "device_id.xml";
    private static final String PREFS_DEVICE_ID = "device_id";
    private static final String SD_FILE_NAME = ".your_device_uuid";
    private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

    /**
     * The field is volatile so the double-checked locking in getInstance never hands another
     * thread a partly built instance.
     */
    private static volatile DeviceUuidFactory sInstance;

    private final UUID uuid;
    private final String uuidFrom;

    public static DeviceUuidFactory getInstance(Context context) {
        if (sInstance == null) {
            synchronized (DeviceUuidFactory.class) {
                if (sInstance == null) {
                    // The application context is passed so the singleton never holds on to an
                    // activity.
                    sInstance = new DeviceUuidFactory(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    private DeviceUuidFactory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String stored = prefs.getString(PREFS_DEVICE_ID, null);
        // Both fallbacks are read even when a stored value exists, so each first construction
        // touches the file and the system settings.
        String fromSd = readSdCard();
        String androidId = getRawAndroidId(context);
        // The tags are "sp", "sd", "android_id" and "random", in order of preference.
        if (stored != null) {
            uuid = UUID.fromString(stored);
            uuidFrom = "sp";
        } else if (fromSd != null) {
            uuid = UUID.fromString(fromSd);
            uuidFrom = "sd";
        } else if (androidId != null && !androidId.isEmpty() && !BROKEN_ANDROID_ID.equals(androidId)) {
            // nameUUIDFromBytes hashes the id into a name-based UUID, so the same Android id
            // always gives the same UUID.
            uuid = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8));
            uuidFrom = "android_id";
        } else {
            uuid = UUID.randomUUID();
            uuidFrom = "random";
        }
        // The value is written back even when it came from the preferences; apply() saves it in
        // the background.
        prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).apply();
    }

    public UUID getDeviceUuid() {
        return uuid;
    }

    public String getDeviceUuidFrom() {
        return uuidFrom;
    }

    @SuppressLint("HardwareIds")
    public String getRawAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The Wi-Fi interface's hardware address, or "" where the system hides it. */
    public String getRawMacAddr() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                // Only an interface named wlan0 with a hardware address counts; any exception on
                // the way yields "".
                if (!"wlan0".equalsIgnoreCase(nif.getName()) || mac == null) continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) sb.append(':');
                    // Bytes are printed as unsigned hex, so the bytes 0x02 and 0xAB become
                    // "02:AB".
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /** True while the shared-storage copy is missing or holds another UUID. */
    public boolean needReSaveUuidToSd() {
        return !deviceUuidStoreToSdCard();
    }

    public boolean deviceUuidStoreToSdCard() {
        // readSdCard trims the line, so trailing whitespace or a newline in the file still
        // matches.
        return uuid.toString().equals(readSdCard());
    }

    public void saveDeviceUuidToSD() {
        // Each call overwrites the whole file; a write failure is only printed and the caller is
        // not told.
        try (FileOutputStream out = new FileOutputStream(sdFile())) {
            out.write(uuid.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static File sdFile() {
        return new File(Environment.getExternalStorageDirectory(), SD_FILE_NAME);
    }

    private static String readSdCard() {
        try {
            File file = sdFile();
            if (!file.isFile()) return null;
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                // Only the first line is used; an empty file makes readLine return null, the trim
                // throws, and the catch turns that into null.
                return reader.readLine().trim();
            }
        } catch (Exception e) {
            return null;
        }
    }
}

// Stand-in for the OAID library's com.github.gzuliyujiang.oaid.DeviceIdentifier (library not
// served here). This machine has no OAID provider: register reports none, and the client id
// falls back to the Android ID, else a random id kept in the app's SharedPreferences, as the
// library does. Not the real library.
package com.github.gzuliyujiang.oaid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public final class DeviceIdentifier {
    private static volatile String clientId = "";

    private DeviceIdentifier() {
    }

    public static void register(Application application, boolean tryWidevine, IRegisterCallback callback) {
        String id = getAndroidID(application);
        if (id.isEmpty()) {
            SharedPreferences prefs = application.getSharedPreferences("GUID", Context.MODE_PRIVATE);
            id = prefs.getString("uuid", "");
            if (id.isEmpty()) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("uuid", id).commit();
            }
        }
        clientId = md5(id);
        if (callback != null) {
            callback.onComplete(null, new Exception("OAID is not supported on this device"));
        }
    }

    public static String getClientId() {
        return clientId;
    }

    public static String getAndroidID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * The server address, the device login and the saved account, all kept in the server_config
 * preferences: serverUrl, apiToken (a dvt_ device token), deviceId, the account's fields and
 * weworkName (the WeCom account the module reported).
 */
package app.account;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kotlin.text.StringsKt;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import org.json.JSONObject;

public final class ServerConfig {
    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    public static final OkHttpClient CLIENT = new OkHttpClient.Builder()
        .connectTimeout(10L, TimeUnit.SECONDS)
        .readTimeout(20L, TimeUnit.SECONDS)
        .writeTimeout(30L, TimeUnit.SECONDS)
        .build();
    /** Remembered by every call that is given a context, so getServerUrl can read the setting. */
    private static volatile Context appContext;

    private ServerConfig() {
    }

    private static SharedPreferences prefs(Context context) {
        appContext = context.getApplicationContext();
        return appContext.getSharedPreferences("server_config", Context.MODE_PRIVATE);
    }

    public static boolean isLoggedIn(Context context) {
        return hasAccount(context);
    }

    public static boolean hasAccount(Context context) {
        return loadAccount(context) != null;
    }

    public static Account getAccount(Context context) {
        return loadAccount(context);
    }

    /** The saved account, or null without a device token or a username. */
    public static Account loadAccount(Context context) {
        SharedPreferences sp = prefs(context);
        String token = sp.getString("apiToken", "");
        String username = sp.getString("username", "");
        if (token == null || !token.startsWith("dvt_") || username == null || username.isEmpty()) {
            return null;
        }
        Account account = new Account();
        account.username = username;
        account.automationEnabled = sp.getBoolean("automationEnabled", false);
        account.scheduleGranted = sp.getBoolean("scheduleGranted", false);
        account.scheduleEnabled = sp.getBoolean("scheduleEnabled", false);
        return account;
    }

    public static Account parseAccount(JSONObject json) {
        Account account = new Account();
        account.username = json.optString("username", "");
        account.automationEnabled = json.optBoolean("automationEnabled", false);
        account.scheduleGranted = json.optBoolean("scheduleGranted", false);
        account.scheduleEnabled = json.optBoolean("scheduleEnabled", false);
        return account;
    }

    public static void saveAccount(Context context, Account account, String token, String deviceId) {
        prefs(context).edit()
            .putString("username", account.username)
            .putBoolean("automationEnabled", account.automationEnabled)
            .putBoolean("scheduleGranted", account.scheduleGranted)
            .putBoolean("scheduleEnabled", account.scheduleEnabled)
            .putString("apiToken", token)
            .putString("deviceId", deviceId)
            .commit();
    }

    /** This device's id, made on first use and kept under deviceId. */
    public static String getDeviceId(Context context) {
        SharedPreferences sp = prefs(context);
        String deviceId = sp.getString("deviceId", "");
        if (deviceId == null || StringsKt.isBlank(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            sp.edit().putString("deviceId", deviceId).commit();
        }
        return deviceId;
    }

    /**
     * The https base of the server: the serverUrl setting (wss://host/ws), else the built-in
     * address, as MainActivity.checkForUpdate reads it.
     */
    public static String getServerUrl() {
        Context context = appContext;
        String url = context == null ? null : context
            .getSharedPreferences("server_config", Context.MODE_PRIVATE).getString("serverUrl", null);
        if (url == null || StringsKt.isBlank(url)) {
            url = "wss://api.forwarder.example/ws";
        }
        url = StringsKt.removeSuffix(StringsKt.removeSuffix(StringsKt.trim(url).toString(), "/"), "/ws");
        return url.startsWith("wss://") ? "https://" + url.substring("wss://".length()) : url;
    }
}

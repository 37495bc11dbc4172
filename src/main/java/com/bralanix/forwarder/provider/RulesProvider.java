/*
 * The module's only way in and out. Query CONTENT_URI for the enabled rules, or hookLogsUri for the
 * log entries: one row, one column, a JSON array. The module reports through call(method, json):
 * "reportLog" appends one log entry (timestamp, sourceGroup, targetGroup, msgType, success, error),
 * "reportStatus" stores its status for StatusCache and the WeCom account name as weworkName, and
 * "reportGroups" adds the groups it has seen ([{conversationId, name}]).
 */
package com.bralanix.forwarder.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.bralanix.forwarder.db.ConfigManager;
import com.bralanix.forwarder.model.ForwardRule;
import com.bralanix.forwarder.model.GroupInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import status.StatusCache;

public final class RulesProvider extends ContentProvider {
    /**
     * Both URIs are built on this authority, and query tells them apart only by the last path
     * segment.
     */
    public static final String AUTHORITY = "com.yichudan.wework.rules";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/rules");
    public static final Uri hookLogsUri = Uri.parse("content://" + AUTHORITY + "/logs");
    /** Older entries are dropped beyond this many. */
    public static final int MAX_LOGS = 500;
    private static final Gson GSON = new Gson();

    @Override
    public boolean onCreate() {
        // Android runs a provider's onCreate before the application's onCreate, so ConfigManager
        // is ready before any query or call here reaches it.
        ConfigManager.INSTANCE.initForApp(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String json;
        // Only the last segment is checked, so every other URI, CONTENT_URI or not, gets the
        // rules.
        if ("logs".equals(uri.getLastPathSegment())) {
            // The log array is returned as stored, or as an empty array when nothing has been
            // reported.
            json = logs().getString("logs", "[]");
        } else {
            List<ForwardRule> enabled = new ArrayList<>();
            // Disabled rules are left out, so turning a rule's switch off hides it from the
            // module's next query.
            for (ForwardRule rule : ConfigManager.INSTANCE.getRules()) {
                if (rule.getEnabled()) enabled.add(rule);
            }
            json = GSON.toJson(enabled);
        }
        // The cursor has one row with one json column, whichever branch ran.
        MatrixCursor cursor = new MatrixCursor(new String[]{"json"});
        cursor.addRow(new Object[]{json});
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        try {
            switch (method) {
                case "reportLog": {
                    // Each report reads the whole array, appends the entry and writes it back;
                    // with MAX_LOGS at 500, the 501st entry pushes out index 0, the oldest,
                    // because entries are appended in order.
                    JSONArray entries = new JSONArray(logs().getString("logs", "[]"));
                    entries.put(new JSONObject(arg));
                    while (entries.length() > MAX_LOGS) entries.remove(0);
                    // commit writes before call returns, so a query made right after sees the
                    // entry.
                    logs().edit().putString("logs", entries.toString()).commit();
                    break;
                }
                case "reportStatus": {
                    JSONObject status = new JSONObject(arg);
                    StatusCache.save(getContext(), status);
                    // weworkName is replaced only when the status carries it; otherwise the saved
                    // name stays.
                    if (status.has("weworkName")) {
                        getContext().getSharedPreferences("server_config", Context.MODE_PRIVATE).edit()
                            .putString("weworkName", status.optString("weworkName")).commit();
                    }
                    break;
                }
                case "reportGroups":
                    // Groups already known by conversationId take the reported name and keep their
                    // place; new ones are added at the end.
                    ConfigManager.INSTANCE.addRecognizedGroups(
                        GSON.fromJson(arg, new TypeToken<List<GroupInfo>>() {}.getType()));
                    break;
                default:
                    // An unknown method throws to the caller, while known methods return null.
                    throw new IllegalArgumentException("unknown method " + method);
            }
        } catch (JSONException e) {
            // Text that is not valid JSON reaches the caller as an IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
        return null;
    }

    /**
     * Logs are kept in their own hook_logs preferences, apart from the forwarder_config settings.
     */
    private SharedPreferences logs() {
        return getContext().getSharedPreferences("hook_logs", Context.MODE_PRIVATE);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes go through call only; insert, delete and update all throw.
        throw new UnsupportedOperationException("report through call()");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}

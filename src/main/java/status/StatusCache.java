/*
 * The last status that the module reported through RulesProvider (keys groups, dailySent,
 * dailyLimit, ...) and when it arrived.
 */
package status;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public final class StatusCache {
    private StatusCache() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("hook_status", Context.MODE_PRIVATE);
    }

    public static void save(Context context, JSONObject status) {
        prefs(context).edit()
            .putString("status", status.toString())
            .putLong("reportedAt", System.currentTimeMillis())
            .commit();
    }

    /** True while the last report is at most maxAgeMs old. */
    public static boolean isHookActive(Context context, long maxAgeMs) {
        long reportedAt = prefs(context).getLong("reportedAt", 0L);
        return reportedAt > 0L && System.currentTimeMillis() - reportedAt <= maxAgeMs;
    }

    public static JSONObject readStatus(Context context) {
        String raw = prefs(context).getString("status", null);
        if (raw == null) {
            return null;
        }
        try {
            return new JSONObject(raw);
        } catch (JSONException e) {
            return null;
        }
    }
}

/*
 * Asks the server whether a build newer than versionCode exists, working off the UI thread, and
 * hands the outcome back to the UI thread. A good response is parsed and passed, with its
 * hasUpdate flag and the same client, to UpdateResultTask. Any failure on the way goes to
 * UpdateErrorTask, whether it is a non-success status, an empty body, a parse error or a request
 * error. The activity's checkingUpdate flag is cleared on every path, so another check can start
 * afterwards.
 */
package app.forwarder.tasks;

import com.bralanix.forwarder.ui.MainActivity;

import java.util.concurrent.TimeUnit;

import util.ResponseReader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kotlin.io.CloseableKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class UpdateCheckTask implements Runnable {
   public final String httpUrl;
   public final int versionCode;
   public final MainActivity activity;
   public final String currentName;
   // When set, the result only goes to the status line, without toasts.
   public final boolean silent;

   public UpdateCheckTask(String httpUrl, int versionCode, MainActivity activity, String currentName, boolean silent) {
      this.httpUrl = httpUrl;
      this.versionCode = versionCode;
      this.activity = activity;
      this.currentName = currentName;
      this.silent = silent;
   }

   @Override
   public final void run() {
      String httpUrl = this.httpUrl;
      int versionCode = this.versionCode;
      MainActivity activity = this.activity;
      String currentName = this.currentName;
      boolean silent = this.silent;

      try {
         try {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            TimeUnit unit = TimeUnit.SECONDS;
            clientBuilder.connectTimeout(10L, unit);
            clientBuilder.readTimeout(20L, unit);
            clientBuilder.writeTimeout(30L, unit);
            OkHttpClient client = clientBuilder.build();
            Request.Builder requestBuilder = new Request.Builder();
            // The query always carries manual=1, even for silent checks; with versionCode 42 the
            // path is the base URL plus /api/apk/check?versionCode=42&manual=1.
            requestBuilder.url(httpUrl + "/api/apk/check?versionCode=" + versionCode + "&manual=1");
            Request request = requestBuilder.build();
            Response httpResponse = client.newCall(request).execute();

            String responseBody;
            try {
               // A non-success response becomes an exception, so the user sees it through the
               // error task rather than as "no update".
               if (!httpResponse.isSuccessful()) {
                  throw new IllegalStateException("服务器返回 " + httpResponse.code());
               }

               responseBody = ResponseReader.readBody(httpResponse.body(), 65536);
               // An empty body is turned into null so that it fails the same way as a missing one.
               if (responseBody.length() <= 0) {
                  responseBody = null;
               }

               if (responseBody == null) {
                  throw new IllegalStateException("服务器响应为空");
               }
            } catch (Throwable e) {
               CloseableKt.closeFinally(httpResponse, e);
               throw e;
            }

            // The response is closed before the body is parsed; parse errors go to the error task.
            CloseableKt.closeFinally(httpResponse, null);
            JsonObject response = JsonParser.parseString(responseBody).getAsJsonObject();
            JsonElement hasUpdateElement = response.get("hasUpdate");
            // A missing hasUpdate key counts as no update, which leads to the "already latest"
            // branch.
            boolean hasUpdate = hasUpdateElement != null ? hasUpdateElement.getAsBoolean() : false;
            // The client is handed on so that a later download can use the same configured client.
            activity.runOnUiThread(new UpdateResultTask(activity, hasUpdate, response, currentName, versionCode, silent, httpUrl, client));
         } catch (Throwable e) {
            activity.runOnUiThread(new UpdateErrorTask(activity, silent, e));
         }
      } finally {
         // Cleared in finally, so a failed or thrown check never leaves the flag stuck at true.
         activity.checkingUpdate = false;
      }
   }
}

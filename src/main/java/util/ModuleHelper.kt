/*
 * The module self-check and the root shell. The module counts as loaded while its status report
 * through RulesProvider is fresh; the version is the one installed with this app.
 */
package util

import android.app.Activity
import status.StatusCache
import java.io.IOException
import java.util.concurrent.TimeUnit

object ModuleHelper {
    /** Clears the last check's ready marker, so only a passing check leaves one. */
    @JvmStatic
    fun prepare(activity: Activity) {
        exec("rm -f /data/local/tmp/forwarder-module-ready.status", 15L)
    }

    fun check(activity: Activity): ModuleStatus {
        val version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: "?"
        return if (StatusCache.isHookActive(activity, 300_000L)) {
            ModuleStatus(true, version, "模块已加载 v$version")
        } else {
            ModuleStatus(false, version, "模块未加载：请启用模块后重启企业微信")
        }
    }

    /** Runs [command] in a root shell, killed after [timeoutSeconds]. */
    @JvmStatic
    fun exec(command: String, timeoutSeconds: Long): ExecResult = try {
        val process = ProcessBuilder("su", "-c", command).redirectErrorStream(true).start()
        if (process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            ExecResult(process.exitValue(), process.inputStream.bufferedReader().readText().trim())
        } else {
            process.destroyForcibly()
            ExecResult(-1, "命令超时")
        }
    } catch (e: IOException) {
        ExecResult(-1, "无法获取 root 权限: ${e.message}")
    }

    class ExecResult(val exitCode: Int, val output: String) {
        val ok: Boolean get() = exitCode == 0
    }
}

/*
 * The app's settings: the global switch, the forwarding rules, the groups the module recognised and
 * the schedule tasks, kept as JSON in the forwarder_config preferences.
 */
package com.bralanix.forwarder.db

import android.content.Context
import android.content.SharedPreferences
import com.bralanix.forwarder.model.ForwardRule
import com.bralanix.forwarder.model.GroupInfo
import com.bralanix.forwarder.schedule.ScheduleTask
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object ConfigManager {
    private lateinit var prefs: SharedPreferences
    private val gson = Gson()

    fun initForApp(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("forwarder_config", Context.MODE_PRIVATE)
    }

    fun isGlobalEnabled(): Boolean = prefs.getBoolean("globalEnabled", true)

    fun setGlobalEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("globalEnabled", enabled).commit()
    }

    fun getRules(): List<ForwardRule> = read("rules", object : TypeToken<List<ForwardRule>>() {})

    fun getRule(id: String?): ForwardRule? = getRules().firstOrNull { it.id == id }

    /** Replaces the rule with the same id, or adds it. */
    @Synchronized
    fun saveRule(rule: ForwardRule) {
        val rules = getRules().toMutableList()
        val index = rules.indexOfFirst { it.id == rule.id }
        if (index >= 0) rules[index] = rule else rules += rule
        write("rules", rules)
    }

    @Synchronized
    fun deleteRule(id: String) {
        write("rules", getRules().filter { it.id != id })
    }

    fun getRecognizedGroups(): List<GroupInfo> =
        read("recognizedGroups", object : TypeToken<List<GroupInfo>>() {})

    /** Adds the groups not seen before and keeps the latest name of the others. */
    @Synchronized
    fun addRecognizedGroups(groups: List<GroupInfo>) {
        val known = LinkedHashMap<String, GroupInfo>()
        (getRecognizedGroups() + groups).forEach { known[it.conversationId] = it }
        write("recognizedGroups", known.values.toList())
    }

    fun getScheduleTasks(): List<ScheduleTask> =
        read("scheduleTasks", object : TypeToken<List<ScheduleTask>>() {})

    fun saveScheduleTasks(tasks: List<ScheduleTask>) {
        write("scheduleTasks", tasks)
    }

    private fun <T> read(key: String, type: TypeToken<List<T>>): List<T> =
        prefs.getString(key, null)?.let { gson.fromJson(it, type) } ?: emptyList()

    private fun write(key: String, value: Any) {
        prefs.edit().putString(key, gson.toJson(value)).commit()
    }
}

/*
 * Keeps a file-backed schedule of forwarding tasks per group and hands out one target send at a
 * time. Each task collects messages with spaced due times, and each message fans out to the task's
 * target ids. All state lives in one in-memory Snapshot, and every public method is @Synchronized
 * and writes the whole snapshot back with save() after it changes it. A send needs calls in this
 * order: claimDue marks a target QUEUED with a random token, markSubmitted moves it to SENDING,
 * and finish or release closes it; each step finds the target again by matching that token. On
 * load, interrupted states are remapped so nothing from before a restart is claimed twice.
 */
package com.bralanix.forwarder.schedule

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.bralanix.forwarder.hook.HookEntry
import java.io.File
import java.lang.reflect.Type
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * The injected clock drives every due comparison, nextTime and the clear window; only the backup
 * file name in init reads the system clock directly.
 */
class DeveloperScheduleManager(private val file: File, private val now: () -> Long = { System.currentTimeMillis() }) {
    private val gson = Gson()
    private val snapshotType: Type = object : TypeToken<Snapshot>() {}.type
    // The single mutable root; methods change its objects in place, so save() always serialises
    // the current picture.
    private var state: Snapshot = Snapshot()

    init {
        if (file.exists()) try {
            // Gson returns null for an empty document, and the cast then throws into the catch
            // path like any parse error.
            state = (gson.fromJson(file.readText(), TypeToken.get(snapshotType)) as Snapshot? ?: throw IllegalStateException("排单记录损坏")).apply {
                // After a restart, in-flight sends are uncertain and overdue pending sends are skipped
                tasks.forEach { task ->
                    task.messages.forEach { msg ->
                        msg.targets.forEach {
                            // Example: a saved message due at 09:00 reloaded at 09:05 turns a
                            // QUEUED or PENDING target into SKIPPED, while a target that was
                            // SENDING becomes UNCERTAIN whatever its due time.
                            it.state = when {
                                it.state == State.SENDING -> State.UNCERTAIN
                                it.state in listOf(State.QUEUED) && msg.due < now() -> State.SKIPPED
                                it.state in listOf(State.QUEUED) -> State.PENDING
                                it.state == State.PENDING && msg.due < now() -> State.SKIPPED
                                else -> it.state
                            }
                            // Clearing claims means any Claim issued before the restart no longer
                            // matches find(), so finish or release on it do nothing.
                            it.claim = ""
                        }
                    }
                }
            }
            // Persists the remapped states straight away, so a second restart starts from them.
            save()
        } catch (e: Throwable) {
            // The bad file is copied aside first, because the next save replaces it with the empty
            // snapshot. A failed copy escapes, so no empty snapshot replaces the only record.
            java.nio.file.Files.copy(
                file.toPath(),
                File("${file.path}.migration-failed-${System.currentTimeMillis()}").toPath(),
                StandardCopyOption.REPLACE_EXISTING
            )
            HookEntry.log("排单记录读取失败，已保留原文件并暂停本群: ${e.message?.take(160)}")
            state = Snapshot()
        }
    }

    @Synchronized
    fun claimDue(): Claim? {
        // Global gate across all groups: nothing new is claimed during the cooldown set by
        // finish/release or while any target anywhere is QUEUED or SENDING.
        if (now() < nextTargetAt || state.tasks.any { task ->
                task.messages.any { msg -> msg.targets.any { it.state == State.QUEUED || it.state == State.SENDING } }
            }) return null
        // Among unpaused, uncancelled tasks, picks the message due earliest; ties go to the lower
        // task id, then the lower sourceId.
        val next = state.tasks.filter { !it.paused && !it.cancelled }
            .flatMap { task -> task.messages.filter { it.due <= now() && it.targets.any { target -> target.state == State.PENDING } }.map { task to it } }
            .minWithOrNull(compareBy<Pair<Task, Message>>({ it.second.due }, { it.first.id }, { it.second.sourceId }))
            ?: return null
        val msg = next.second
        // Only the first PENDING target in list order is claimed; the message's other targets wait
        // for later calls.
        val target = msg.targets.first { it.state == State.PENDING }
        target.state = State.QUEUED
        // The UUID token ties the returned Claim to this exact claim; a target that is re-claimed
        // later gets a new token and older Claims stop matching.
        target.claim = UUID.randomUUID().toString()
        save()
        return Claim(next.first.id, next.first.group, msg.sourceId, msg.content, msg.code, target.id, target.claim, msg.type, msg.bytes, msg.mediaPath)
    }

    // False for a stale token, a paused or cancelled task, or a target no longer QUEUED (for
    // example reset by pause).
    @Synchronized fun canSend(claim: Claim) = find(claim)?.let { (task, target) -> !task.paused && !task.cancelled && target.state == State.QUEUED } ?: false

    @Synchronized fun markSubmitted(claim: Claim): Boolean {
        if (!canSend(claim)) return false
        // The !! cannot fail here because canSend just found the same pair under the same lock.
        find(claim)!!.second.state = State.SENDING
        save()
        return true
    }
    // True while the group has any uncancelled task, paused ones included.
    @Synchronized fun collecting(group: String) = active(group) != null

    @Synchronized
    fun add(group: String, sourceId: Long, text: String, type: Int, bytes: String, mediaPath: String = ""): String? {
        val task = active(group) ?: return null
        // Duplicate check spans all tasks of the group, cancelled ones too, and returns null
        // before the sourceId check can throw.
        if (state.tasks.any { it.group == group && it.messages.any { msg -> msg.sourceId == sourceId } }) return null
        require(sourceId > 0) { "消息无效" }
        val last = task.messages.lastOrNull()
        // Example: task due 09:00 with a 30 s interval, added at 08:00: first message 09:00,
        // second 09:00:30; if the second arrives at 09:10 it is due 09:10.
        val due = if (last == null) maxOf(task.due, now()) else maxOf(last.due + task.interval * 1000L, now())
        val msg = Message(sourceId, text, type, bytes, newCode(group), due, mediaPath, task.targets.map { Target(it) }.toMutableList())
        task.messages += msg
        save()
        return "📦 #${task.id}-${task.messages.size} 已收录\n内容：${text.take(30)}\n⏰ 预计发送：${time(due)}\n撤销码：${msg.code}"
    }

    @Synchronized fun command(group: String, cmd: Command): String {
        val tasks = state.tasks.filter { it.group == group && !it.cancelled }
        val current = active(group)
        val reply = when (cmd) {
            CommandKind.PAUSE -> {
                // Only QUEUED targets go back to PENDING; SENDING ones are left to finish.
                tasks.forEach { it.paused = true; it.messages.forEach { msg -> msg.targets.forEach(::resetQueued) } }
                "⏸ 已暂停发送，消息保留；已提交企微的发送会完成。发送「开始」恢复。"
            }
            CommandKind.RESUME -> {
                tasks.filter { it.paused }.forEach { task ->
                    task.paused = false
                    // Messages that fell due while paused have their PENDING and QUEUED targets
                    // skipped rather than sent late.
                    task.messages.filter { it.due < now() }.forEach { msg ->
                        msg.targets.filter(::pending).forEach { it.state = State.SKIPPED; it.claim = "" }
                    }
                }
                "▶️ 已恢复；暂停期间已过时的消息已跳过。"
            }
            CommandKind.CANCEL_ALL -> {
                tasks.forEach(::cancelTask)
                "🚫 已取消本排单群全部待发消息；已发送消息不撤回。"
            }
            is Command.Cancel -> tasks.firstOrNull { it.id == cmd.id }?.let { cancelTask(it); "✅ 已取消排单 #${it.id} 的待发消息" }
                ?: "❌ 未找到排单 #${cmd.id}"
            is Command.CancelCodes -> {
                // Counts targets, not messages: one code with three pending targets adds three.
                var cancelled = 0
                state.tasks.filter { it.group == group && !it.cancelled }
                    .flatMap { it.messages }
                    .filter { it.code in cmd.codes }
                    .forEach { msg ->
                        msg.targets.filter(::pending).forEach {
                            it.state = State.CANCELLED
                            it.claim = ""
                            cancelled++
                        }
                    }
                "✅ 已撤销 $cancelled 个待发目标；已发送或正在发送的消息不撤回。"
            }
            CommandKind.STATUS -> status(group)
            CommandKind.CLEAR -> {
                // One confirmation slot for the whole manager; a CLEAR from another group
                // overwrites it.
                clearGroup = group
                clearUntil = now() + 60_000
                "⚠️ 确认清空本群所有排单？60秒内回复「确认清空」。"
            }
            CommandKind.CLEAR_CONFIRM -> if (clearGroup == group && now() <= clearUntil) {
                state.tasks.filter { it.group == group }.forEach(::cancelTask)
                state.tasks.removeAll { it.group == group }
                // Ids restart from 1 only when no task of any group remains.
                if (state.tasks.isEmpty()) state.counter = 0
                clearGroup = ""
                clearUntil = 0
                "🗑 已清空本群排单；已经提交企微的单条发送可能仍会完成。"
            } else "请先发送「清空」，再于60秒内确认。"
            is Command.Schedule -> current?.let { current.due = nextTime(cmd.hour, cmd.minute); reschedule(it); "⏰ 排单 #${it.id} 待发时间已调整为：${time(it.due)}" } ?: "当前没有排单任务"
            is Command.Interval -> current?.let { require(cmd.seconds in 1 until 3601); it.interval = cmd.seconds; reschedule(it); "⏱ 排单 #${it.id} 待发消息间隔已调整为 ${cmd.seconds} 秒" } ?: "当前没有排单任务"
            else -> "请在排单设置中选择目标群"
        }
        // Saves after every command, read-only status included.
        save()
        return reply
    }

    @Synchronized fun finish(claim: Claim, success: Boolean, delay: Long, uncertain: Boolean = false) {
        val tuple = find(claim) ?: return
        tuple.second.state = if (success) State.SENT else if (uncertain) State.UNCERTAIN else State.FAILED
        tuple.second.claim = ""
        // The cooldown is clamped: a delay of 0 waits 1000 ms, 120000 waits 60000 ms.
        nextTargetAt = now() + delay.coerceIn(1000, 60000)
        save()
    }

    @Synchronized fun release(claim: Claim, delay: Long) {
        val tuple = find(claim) ?: return
        // A target already finished or remapped keeps its state, and then no cooldown is set
        // either.
        if (tuple.second.state in listOf(State.QUEUED, State.SENDING)) {
            tuple.second.state = State.PENDING
            tuple.second.claim = ""
            nextTargetAt = now() + delay.coerceIn(1000, 60000)
            save()
        }
    }

    @Synchronized
    fun retainGroups(groups: Set<String>) {
        // Tasks of groups missing from the set are cancelled, not removed, so status still lists
        // them.
        val removed = state.tasks.filter { !it.cancelled && it.group !in groups }
        removed.forEach(::cancelTask)
        if (removed.isNotEmpty()) save()
    }

    @Synchronized
    fun start(group: String, hour: Int, minute: Int, interval: Int, targets: List<String>): String {
        require(hour in 0..23 && minute in 0..59 && interval in 1 until 3601)
        require(targets.isNotEmpty() && targets.all { it.toLongOrNull()?.let { id -> id > 0 } == true })
        // The counter is pre-incremented and saved with the snapshot, so ids keep rising across
        // restarts.
        val task = Task(++state.counter, group, nextTime(hour, minute), interval, targets.toList(), cancelled = false)
        state.tasks += task
        save()
        return "✅ 排单 #${task.id} 已开启\n⏰ 发送时间：${time(task.due)}\n⏱ 消息间隔：${task.interval}秒\n现在开始发送排单内容，我会自动收集。"
    }

    @Synchronized
    fun status(group: String): String {
        return state.tasks.filter { it.group == group }.joinToString("\n") { t ->
            val targets = t.messages.flatMap { it.targets }.groupingBy { it.state }.eachCount()
            // The pending count includes QUEUED; SENDING and CANCELLED targets appear in no count.
            val pending = (targets[State.PENDING] ?: 0) + (targets[State.QUEUED] ?: 0)
            "#${t.id} ${if (t.cancelled) "已取消" else if (t.paused) "已暂停" else "排单中"} ${time(t.due)} / ${t.interval}秒\n目标：待发${pending} 已发${targets[State.SENT] ?: 0} 失败${targets[State.FAILED] ?: 0} 已跳过${targets[State.SKIPPED] ?: 0} 结果待核对${targets[State.UNCERTAIN] ?: 0}"
        }.ifBlank { "📋 当前没有排单任务" }
    }

    @Synchronized
    fun suspendAll() {
        // Same per-task effect as the PAUSE command, but over every group.
        state.tasks.filter { !it.cancelled }.forEach {
            it.paused = true
            it.messages.forEach { msg -> msg.targets.forEach(::resetQueued) }
        }
        save()
    }

    // The newest uncancelled task of the group receives added messages and schedule or interval
    // changes.
    private fun active(group: String) = state.tasks.lastOrNull { it.group == group && !it.cancelled }
    private fun cancelTask(task: Task) {
        task.cancelled = true
        task.messages.forEach { msg -> msg.targets.filter(::pending).forEach { it.state = State.CANCELLED; it.claim = "" } }
    }

    private fun find(claim: Claim): Pair<Task, Target>? {
        // Group, task id, message code, target id and token must all match; the claim's sourceId
        // is not compared.
        val task = state.tasks.firstOrNull { it.id == claim.taskId && it.group == claim.sourceGroup } ?: return null
        val msg = task.messages.firstOrNull { it.code == claim.code } ?: return null
        return msg.targets.firstOrNull { it.id == claim.target && it.claim == claim.token }?.let { task to it }
    }

    // Example: at 10:00, hour 9 minute 0 gives 09:00 tomorrow; asking for exactly 10:00 also rolls
    // to tomorrow because equal times count as past.
    private fun nextTime(hour: Int, minute: Int) = Calendar.getInstance().apply {
        timeInMillis = now(); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        if (timeInMillis <= now()) add(Calendar.DATE, 1)
    }.timeInMillis

    private fun pending(target: Target) = target.state == State.PENDING || target.state == State.QUEUED
    private fun reschedule(task: Task) {
        // Only messages with PENDING or QUEUED targets are re-spaced, indexed among themselves:
        // three of them with a 10 s interval and a past task due land at now, now+10 s and now+20
        // s.
        task.messages.filter { msg -> msg.targets.any(::pending) }.forEachIndexed { index, msg ->
            msg.targets.forEach(::resetQueued)
            // Sent or skipped targets of a message that still has pending ones share this new due.
            msg.due = maxOf(task.due, now()) + task.interval * index * 1000L
        }
    }

    private fun resetQueued(target: Target) { if (target.state == State.QUEUED) { target.state = State.PENDING; target.claim = "" } }
    // The format has no year, so dates a year apart read the same.
    private fun time(value: Long) = SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(Date(value))
    // Writes to a synced temp file first, then replaces the record file
    private fun save() { file.parentFile?.mkdirs(); val tmp = File(file.parentFile, "${file.name}.tmp"); val json = gson.toJson(state); tmp.outputStream().use { fos -> fos.write(json.toByteArray()); fos.fd.sync() }; try { java.nio.file.Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING) } catch (_: Throwable) { java.nio.file.Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING) } }
    // Six digits, 100000..999999, drawn again until no message of the group holds it.
    private fun newCode(group: String): String = generateSequence { (100000..999999).random().toString() }.first { code -> state.tasks.none { it.group == group && it.messages.any { msg -> msg.code == code } } }
    // These fields are not in the snapshot, so a restart drops the cooldown and any pending clear
    // confirmation.
    private var nextTargetAt = 0L; private var clearGroup = ""; private var clearUntil = 0L

    // The alternate short keys are accepted on read only; Gson always writes the long names.
    data class Task(@SerializedName(value = "id", alternate = ["a"]) val id: Int, @SerializedName(value = "group", alternate = ["b"]) val group: String, @SerializedName(value = "due", alternate = ["c"]) var due: Long, @SerializedName(value = "interval", alternate = ["d"]) var interval: Int, @SerializedName(value = "targets", alternate = ["e"]) val targets: List<String>, @SerializedName(value = "messages", alternate = ["f"]) val messages: MutableList<Message> = mutableListOf(), @SerializedName(value = "paused", alternate = ["g"]) var paused: Boolean = false, @SerializedName(value = "cancelled", alternate = ["h"]) var cancelled: Boolean = false)
    enum class State { @SerializedName(value="PENDING", alternate=["a"]) PENDING, @SerializedName(value="QUEUED", alternate=["b"]) QUEUED, @SerializedName(value="SENDING", alternate=["c"]) SENDING, @SerializedName(value="SENT", alternate=["d"]) SENT, @SerializedName(value="FAILED", alternate=["e"]) FAILED, @SerializedName(value="SKIPPED", alternate=["f"]) SKIPPED, @SerializedName(value="CANCELLED", alternate=["g"]) CANCELLED, @SerializedName(value="UNCERTAIN", alternate=["h"]) UNCERTAIN }
    data class Snapshot(@SerializedName(value = "counter", alternate = ["a"]) var counter: Int = 0, @SerializedName(value = "tasks", alternate = ["b"]) val tasks: MutableList<Task> = mutableListOf())
    data class Message(@SerializedName(value = "sourceId", alternate = ["a"]) val sourceId: Long, @SerializedName(value = "content", alternate = ["b"]) val content: String, @SerializedName(value = "type", alternate = ["c"]) val type: Int, @SerializedName(value = "bytes", alternate = ["d"]) val bytes: String, @SerializedName(value = "code", alternate = ["e"]) val code: String, @SerializedName(value = "due", alternate = ["f"]) var due: Long, @SerializedName(value = "mediaPath", alternate = ["g"]) val mediaPath: String = "", @SerializedName(value = "targets", alternate = ["h"]) val targets: MutableList<Target>)
    data class Target(@SerializedName(value = "id", alternate = ["a"]) val id: String, @SerializedName(value = "state", alternate = ["b"]) var state: State = State.PENDING, @SerializedName(value = "claim", alternate = ["c"]) var claim: String = "")
    // Copies the message fields at claim time, so later changes to the stored message do not alter
    // a claim already handed out.
    data class Claim(val taskId: Int, val sourceGroup: String, val sourceId: Long, val content: String, val code: String, val target: String, val token: String, val type: Int, val bytes: String, val mediaPath: String)
}

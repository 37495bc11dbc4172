package com.bralanix.forwarder.schedule

import com.bralanix.forwarder.schedule.CommandKind.*
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class DeveloperScheduleManagerTest {
    val dir: File = Files.createTempDirectory("s").toFile()
    val f = File(dir, "s.json")
    val ten = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
    var t = ten - 3_600_000
    @After fun end() { dir.deleteRecursively() }
    fun mgr() = DeveloperScheduleManager(f) { t }
    fun DeveloperScheduleManager.stat() = status("g").substringAfter("目标：")

    // At 09:00: task #1 due 10:00, 30 s apart, targets 1 and 2; messages 11 and 12. Returns the add replies.
    fun DeveloperScheduleManager.plan() = start("g", 10, 0, 30, listOf("1", "2")).let { listOf(add("g", 11, "a", 1, "")!!, add("g", 12, "b", 1, "")!!) }

    @Test fun startAddClaimPauseResume() {
        val m = mgr()
        val r = m.plan()
        assertTrue(r[0].contains(" 10:00:00") && r[1].contains(" 10:00:30"))
        assertNull(m.add("g", 11, "again", 1, ""))
        assertNull(m.add("h", 13, "no task", 1, ""))
        assertNull(m.claimDue())
        t = ten
        val c1 = m.claimDue()!!
        assertEquals(11L to "1", c1.sourceId to c1.target)
        assertNull(m.claimDue())
        assertTrue(m.markSubmitted(c1))
        m.finish(c1, true, 0)
        assertNull(m.claimDue())
        t += 1000
        val c2 = m.claimDue()!!
        assertEquals(11L to "2", c2.sourceId to c2.target)
        m.command("g", PAUSE)
        assertFalse(m.markSubmitted(c2))
        t += 10_000
        assertNull(m.claimDue())
        m.command("g", RESUME)
        assertEquals("待发2 已发1 失败0 已跳过1 结果待核对0", m.stat())
        assertNull(m.claimDue())
        t = ten + 30_000
        assertEquals(12L, m.claimDue()!!.sourceId)
    }

    @Test fun cancelCodesAndClear() {
        val m = mgr()
        val codes = m.plan().map { it.substringAfter("撤销码：") }
        t = ten
        val c = m.claimDue()!!
        m.markSubmitted(c)
        assertTrue(m.command("g", Command.CancelCodes(codes + "1")).contains(" 3 个"))
        m.finish(c, true, 0)
        assertEquals("待发0 已发1 失败0 已跳过0 结果待核对0", m.stat())
        m.command("g", CLEAR)
        t += 60_001
        assertTrue(m.command("g", CLEAR_CONFIRM).startsWith("请先"))
        m.command("g", CLEAR)
        assertTrue(m.command("h", CLEAR_CONFIRM).startsWith("请先"))
        t += 60_000
        assertTrue(m.command("g", CLEAR_CONFIRM).startsWith("🗑"))
        assertEquals("📋 当前没有排单任务", m.status("g"))
        assertTrue(m.start("g", 10, 0, 30, listOf("1")).contains("#1 "))
    }

    @Test fun restartAndCorruptFile() {
        val m = mgr()
        m.plan()
        t = ten
        val c = m.claimDue()!!
        assertTrue(m.markSubmitted(c))
        t += 10_000
        val r = mgr()
        assertEquals("待发2 已发0 失败0 已跳过1 结果待核对1", r.stat())
        assertFalse(r.markSubmitted(c))
        f.writeText("{bad")
        assertEquals("📋 当前没有排单任务", mgr().status("g"))
        assertEquals("{bad", dir.listFiles()!!.single { it.name.startsWith("s.json.migration-failed-") }.readText())
    }

    // A task that already holds 90 000 of the 900 000 codes: 70 new random codes would almost surely repeat one.
    @Test fun undoCodesStayUnique() {
        val held = (0 until 90_000).map { (100_000 + it * 10).toString() }
        f.writeText("""{"tasks":[{"id":1,"group":"g","due":$ten,"interval":1,"targets":["1"],"messages":[${held.withIndex().joinToString(",") { (i, c) -> """{"sourceId":${i + 1},"code":"$c","due":$ten,"targets":[]}""" }}]}]}""")
        val m = mgr()
        val codes = (1..70).map { m.add("g", 100_000L + it, "x", 1, "")!!.substringAfter("撤销码：") }
        assertEquals(held.size + codes.size, (held + codes).toSet().size)
    }
}

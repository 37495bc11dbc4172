package com.bralanix.forwarder.schedule

/** A command sent in a schedule group, as DeveloperScheduleManager.command takes it. */
sealed interface Command {
    data class Cancel(val id: Int) : Command
    data class CancelCodes(val codes: Collection<String>) : Command
    data class Schedule(val hour: Int, val minute: Int) : Command
    data class Interval(val seconds: Int) : Command
}

enum class CommandKind : Command { PAUSE, RESUME, CANCEL_ALL, STATUS, CLEAR, CLEAR_CONFIRM }

package com.bralanix.forwarder.schedule

/** A schedule group and the groups its messages go to, each target as (name, id). */
data class ScheduleTask(val groupName: String, val groupId: String, val targets: List<Pair<Any?, Any?>>)

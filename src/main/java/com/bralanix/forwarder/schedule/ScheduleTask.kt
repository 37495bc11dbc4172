package com.bralanix.forwarder.schedule

import common.GroupEntry

/** A schedule group and the groups its messages go to, each target as (name, id). */
data class ScheduleTask(val groupName: String, val groupId: String, val targets: List<GroupEntry>)

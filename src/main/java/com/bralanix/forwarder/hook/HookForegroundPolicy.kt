package com.bralanix.forwarder.hook

object HookForegroundPolicy {
    /** Milliseconds left until [deadline], or null once no time is left. */
    fun remainingVisitMs(deadline: Long, now: Long): Long? = (deadline - now).takeIf { it > 0L }
}

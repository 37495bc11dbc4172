/*
 * One forwarding attempt, shown as a row by ForwardLogAdapter; error may be null.
 */
package com.bralanix.forwarder.model

data class ForwardLog(
    val timestamp: Long,
    val ruleId: String,
    val sourceGroup: String,
    val targetGroup: String,
    val msgType: String,
    val success: Boolean,
    val error: String?
)

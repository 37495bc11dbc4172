/*
 * A chat group: conversationId is its key, and its name may change.
 */
package com.bralanix.forwarder.model

data class GroupInfo(val conversationId: String, val name: String)

/*
 * Pairs a user summary with a chat role, a status and a nullable join time.
 */
package com.talretec.app.data.model

data class ChatMember(val user: UserSummary, val role: String, val status: String, val joinedAt: String?)

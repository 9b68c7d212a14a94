/*
 * Holds one user's id, name, role, enabled flag and optional creation time.
 */
package com.talretec.app.data.model

data class UserSummary(
    val id: Long,
    val username: String,
    val role: String,
    val enabled: Boolean,
    val createdAt: String?,
)

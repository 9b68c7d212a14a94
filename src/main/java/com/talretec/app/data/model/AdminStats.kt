/*
 * Groups admin dashboard counts, all as Long: users, admins, items by state (available, claimed,
 * off shelf) and reports.
 */
package com.talretec.app.data.model

data class AdminStats(
    val userCount: Long,
    val adminCount: Long,
    val availableItemCount: Long,
    val claimedItemCount: Long,
    val offShelfItemCount: Long,
    val reportCount: Long
)

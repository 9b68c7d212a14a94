/*
 * Immutable listing record: owner and images are always present, while claimant, off-shelf reason,
 * district, delivery note and creation time may be null.
 */
package com.talretec.app.data.model

data class Item(
    val id: Long,
    val title: String,
    val description: String,
    val status: String,
    val offShelfReason: String?,
    val city: String,
    val district: String?,
    val deliveryMethod: String,
    val deliveryNote: String?,
    val owner: UserSummary,
    val claimedBy: UserSummary?,
    val images: List<ItemImage>,
    val reportCount: Long,
    val createdAt: String?
)

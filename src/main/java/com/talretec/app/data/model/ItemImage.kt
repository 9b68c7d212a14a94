/*
 * One item image with full and thumbnail URLs and an integer sortOrder.
 */
package com.talretec.app.data.model

data class ItemImage(
    val id: Long,
    val url: String,
    val thumbnailUrl: String,
    val sortOrder: Int
)

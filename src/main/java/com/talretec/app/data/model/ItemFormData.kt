/*
 * Item form input; district and delivery note are non-null here, and imageOrder defaults empty.
 */
package com.talretec.app.data.model

data class ItemFormData(
    val title: String,
    val description: String,
    val city: String,
    val district: String,
    val deliveryMethod: String,
    val deliveryNote: String,
    val imageOrder: List<String> = emptyList()
)

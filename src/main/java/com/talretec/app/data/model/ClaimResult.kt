/*
 * Bundles an Item and its privateRoom ChatRoom into one immutable value.
 */
package com.talretec.app.data.model

data class ClaimResult(val item: Item, val privateRoom: ChatRoom)

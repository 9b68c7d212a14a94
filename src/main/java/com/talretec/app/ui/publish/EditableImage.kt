package com.talretec.app.ui.publish

import android.net.Uri
import com.talretec.app.data.model.ItemImage
import java.util.UUID

// Image entry in the publish editor: either an image that already exists on the item or a
// locally picked one. `key` identifies each entry uniquely across both kinds.
internal sealed interface EditableImage {
    val key: String

    data class Existing(val image: ItemImage) : EditableImage {
        /**
         * The "existing:" prefix keeps these keys from colliding with Local keys, even if an id
         * equals a localId.
         */
        override val key = "existing:${image.id}"
    }

    /**
     * Each Local gets a fresh random localId unless one is passed, so picking the same uri twice
     * still yields two distinct keys.
     */
    data class Local(val uri: Uri, val localId: String = UUID.randomUUID().toString()) : EditableImage {
        override val key = "local:$localId"
    }
}

package com.talretec.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.talretec.app.data.model.Item
import com.talretec.app.data.model.ItemImage
import com.talretec.app.ui.common.RemoteImage

class ItemDetailScreenItemContent(
    private val items: List<Any>,
    private val item: Item,
    private val selectedImage: MutableIntState
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Mark which of scope and index changed, then skip the content when nothing did
        var dirty = changed
        // Only checks scope when the caller left its bits unset; 0x4 means changed, 0x2 means
        // same.
        if ((changed and 0x6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // Content runs unless scope and index are both known unchanged and the parent allows
        // skipping.
        if (!composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 1)) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
        // The cast assumes every entry in items is an ItemImage.
        val image = this.items[index] as ItemImage
        composer.startReplaceGroup(-1778763836)
        sourceInformation(composer, "CN(image)*358@15421L25,347@14743L730:ItemScreens.kt#bqgvbl")
        // Position in item.images, not the lazy index; a missing image gives -1, labelled "图片 0"
        // and never matching the selection.
        val imageIndex = item.images.indexOf(image)
        val background = if (imageIndex == selectedImage.intValue) {
            composer.startReplaceGroup(1743749142)
            sourceInformation(composer, "353@15108L11")
            val color = MaterialTheme.colorScheme.primaryContainer
            composer.endReplaceGroup()
            color
        } else {
            composer.startReplaceGroup(1743751185)
            composer.endReplaceGroup()
            Color.Transparent
        }
        sourceInformationMarkerStart(composer, 1743758783, "CC(remember):ItemScreens.kt#9igjgp")
        // The click action is rebuilt only when the state holder or image position changes, so a
        // new selection does not reallocate it.
        val invalid = composer.changed(selectedImage) or composer.changed(imageIndex)
        var onClick = composer.rememberedValue()
        if (invalid || onClick === Composer.Empty) {
            onClick = ItemDetailScreenSelectImageAction(selectedImage, imageIndex)
            composer.updateRememberedValue(onClick)
        }
        sourceInformationMarkerEnd(composer)
        RemoteImage(
            imageUrl = image.thumbnailUrl,
            contentDescription = "${item.title} 图片 ${imageIndex + 1}",
            modifier = Modifier
                .size(64.dp)
                .background(background, RoundedCornerShape(6.dp))
                .padding(if (imageIndex == selectedImage.intValue) 3.dp else 0.dp)
                .clickable(onClick = onClick as () -> Unit)
        )
        composer.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }
}

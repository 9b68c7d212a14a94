package com.talretec.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.talretec.app.data.model.Item

class ItemListItemContent(
    private val items: List<Any>,
    private val onItemClick: (Item) -> Unit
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
        if ((changed and 0x6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        if (!composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 1)) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
        // The cast assumes every entry in items is an Item.
        val item = this.items[index] as Item
        composer.startReplaceGroup(-2075378026)
        sourceInformation(composer, "CN(item)*146@6484L21,146@6452L54:ItemScreens.kt#bqgvbl")
        sourceInformationMarkerStart(composer, -759683348, "CC(remember):ItemScreens.kt#9igjgp")
        // changedInstance compares the item by identity, so a new but equal Item still rebuilds
        // the click action.
        val invalid = composer.changed(onItemClick) or composer.changedInstance(item)
        var onClick = composer.rememberedValue()
        if (invalid || onClick === Composer.Empty) {
            onClick = ItemListItemClickAction(onItemClick, item)
            composer.updateRememberedValue(onClick)
        }
        sourceInformationMarkerEnd(composer)
        ItemCard(item = item, onClick = onClick as Function0<Unit>)
        composer.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }
}

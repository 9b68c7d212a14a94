/*
 * Handles one pinch-zoom and pan gesture, reading and writing scale and offset state shared with
 * the caller. It waits for a first press, then handles events until every pointer is lifted.
 * Events with two or more fingers, or while zoomed in, update scale and offset and are consumed.
 * Single-finger events at scale 1 pass through.
 */
package com.talretec.app.ui.home

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.zoomAndPan(
    scale: MutableFloatState,
    offset: MutableState<Offset>,
    viewportWidth: MutableIntState,
    viewportHeight: MutableIntState
) {
    awaitFirstDown(requireUnconsumed = false)
    do {
        val event = awaitPointerEvent()
        val pressedCount = event.changes.count { it.pressed }
        // Only take over the gesture for a pinch or while already zoomed in
        if (pressedCount >= 2 || scale.floatValue > 1.01f) {
            // Scale is clamped to the range 1 to 5. For example, a current scale of 4 times a zoom
            // factor of 1.5 gives 6, which is stored as 5.
            val newScale = (scale.floatValue * event.calculateZoom()).coerceIn(1f, 5f)
            scale.floatValue = newScale
            offset.value =
                if (newScale <= 1.01f) {
                    Offset.Zero
                } else {
                    zoomableRemoteImageBoundedOffset(
                        currentOffset = offset.value + event.calculatePan(),
                        scale = newScale,
                        viewportWidth = viewportWidth.intValue,
                        viewportHeight = viewportHeight.intValue
                    )
                }
            event.changes.forEach { it.consume() }
        }
    } while (event.changes.any { it.pressed })
}

/*
 * Collects a listing's title, description, location, delivery choice and up to nine ordered
 * images, either blank for a new listing or seeded from an existing item, and passes the result to
 * onSubmit. Every form value lives in saveable state keyed by the edited item's id. The single
 * images list is shared by the picker callback, the drag-to-reorder handler, the per-image remove
 * buttons and the submit handler. On submit the list is split into the uris of newly picked images
 * and an order list that mixes existing ids with positions in that uri list. The caller's
 * submitting flag disables the buttons, and its error text is shown above the submit button.
 */
package com.talretec.app.ui.publish

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.talretec.app.data.model.Item
import com.talretec.app.data.model.ItemFormData

internal val deliveryOptions = listOf(
    DeliveryOption("SELF_PICKUP", "自提"),
    DeliveryOption("BUYER_SHIPPING_ORDER", "买家下快递单"),
    DeliveryOption("COURIER_COLLECT", "快递上门取件"),
    DeliveryOption("OTHER", "其他方式"),
)

@Composable
fun ItemEditorScreen(
    editingItem: Item?,
    submitting: Boolean,
    error: String?,
    onSubmit: (ItemFormData, List<Uri>) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keying by editingItem?.id reinitialises every field when a different item, or none, is
    // passed in, while the same id keeps edits across recomposition and configuration changes;
    // orEmpty() starts a new listing with empty text.
    val title = rememberSaveable(editingItem?.id) { mutableStateOf(editingItem?.title.orEmpty()) }
    val description = rememberSaveable(editingItem?.id) { mutableStateOf(editingItem?.description.orEmpty()) }
    val city = rememberSaveable(editingItem?.id) { mutableStateOf(editingItem?.city.orEmpty()) }
    val district = rememberSaveable(editingItem?.id) { mutableStateOf(editingItem?.district.orEmpty()) }
    // A new item starts with the first option's value, SELF_PICKUP.
    val deliveryMethod = rememberSaveable(editingItem?.id) {
        mutableStateOf(editingItem?.deliveryMethod ?: deliveryOptions.first().value)
    }
    val deliveryNote = rememberSaveable(editingItem?.id) { mutableStateOf(editingItem?.deliveryNote.orEmpty()) }
    // The image list is saved as existing image ids and picked uris, so picks, removals and the
    // order survive a configuration change. Existing images start in their server order.
    val images = rememberSaveable(
        editingItem?.id,
        saver = listSaver<SnapshotStateList<EditableImage>, Any>(
            save = { list ->
                list.map { image ->
                    when (image) {
                        is EditableImage.Existing -> image.image.id
                        is EditableImage.Local -> image.uri
                    }
                }
            },
            restore = { saved ->
                saved.map { value ->
                    if (value is Uri) EditableImage.Local(value)
                    else EditableImage.Existing(editingItem?.images.orEmpty().first { it.id == value })
                }.toMutableStateList()
            },
        ),
    ) {
        // This initial builder runs only when nothing is saved yet for the current key, so
        // restored order and removals are not overwritten by the item's own list.
        mutableStateListOf<EditableImage>().apply {
            editingItem?.images.orEmpty().forEach { add(EditableImage.Existing(it)) }
        }
    }
    // The key is tracked rather than an index because the dragged image's index changes with every
    // move; plain remember means an interrupted drag is not restored.
    val draggingKey = remember { mutableStateOf<String?>(null) }
    val deliveryMenuExpanded = remember { mutableStateOf(false) }
    // The picker caps one selection at nine, and take(9 - images.size) caps the total, so with 6
    // images and 5 picks only the first 3 are added. Uris already picked are dropped before
    // counting, while existing server images are not compared. A cancelled pick returns an empty
    // list and adds nothing.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 9),
        onResult = { uris ->
            val local = images.filterIsInstance<EditableImage.Local>().map { it.uri }.toSet()
            uris.asSequence()
                .filterNot { it in local }
                .take(9 - images.size)
                .forEach { images.add(EditableImage.Local(it)) }
        },
    )
    // District and delivery note are optional; blank text, whitespace only, counts as missing for
    // the required fields, which matches the trimming done at submit.
    val formValid = title.value.isNotBlank() &&
        description.value.isNotBlank() &&
        city.value.isNotBlank() &&
        images.isNotEmpty()

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = if (editingItem == null) "发布闲置" else "编辑物品",
                    style = MaterialTheme.typography.headlineMedium,
                )
                Text(
                    text = if (editingItem == null) "免费分享给真正需要的人" else "修改后会立即更新展示内容",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (editingItem != null) {
                // Cancel is offered only in edit mode, and is disabled while a submit is running.
                TextButton(onClick = onCancel, enabled = !submitting) { Text("取消") }
            }
        }
        Spacer(Modifier.height(20.dp))
        Text(text = "图片", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        Text(
            text = "${images.size}/9",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(10.dp))
        // The button is disabled at nine images, so the picker is never opened when there is no
        // room left.
        OutlinedButton(
            onClick = {
                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            enabled = !submitting && images.size < 9,
        ) {
            Icon(imageVector = Icons.Outlined.AddPhotoAlternate, contentDescription = null)
            Spacer(Modifier.size(8.dp))
            Text(if (images.isEmpty()) "选择图片" else "添加图片")
        }
        Spacer(Modifier.height(10.dp))

        if (images.isNotEmpty()) {
            // Drag offsets arrive in pixels, so one slot of the row, the 56dp cell and the 8dp
            // spacing after it, is converted with the current density before it is compared.
            val cellPx = with(LocalDensity.current) { (56.dp + 8.dp).toPx() }
            // Keying each cell by its image key lets Compose keep cell identity as images are
            // reordered or removed.
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(end = 8.dp),
            ) {
                items(
                    count = images.size,
                    key = { index -> images[index].key },
                ) { index ->
                    val image = images[index]
                    Box(
                        modifier = Modifier
                            .size(56.dp)
                            // Dragging an image along the row moves it one slot per slot of accumulated offset
                            .pointerInput(images) {
                                // The offset belongs to this gesture handler and is reset on each
                                // drag start, so one drag never inherits the movement of another.
                                var offsetX = 0f
                                detectDragGestures(
                                    onDragStart = {
                                        draggingKey.value = image.key
                                        offsetX = 0f
                                    },
                                    onDrag = { _, dragAmount ->
                                        offsetX += dragAmount.x
                                        val currentIndex =
                                            images.indexOfFirst { it.key == draggingKey.value }
                                        if (currentIndex >= 0) {
                                            // toInt() truncates toward zero, so an image moves
                                            // only after a full slot of offset in either
                                            // direction. With cellPx = 168, an offset of 340 moves
                                            // it 2 slots and an offset of -100 does not move it.
                                            // coerceIn keeps the target within the list.
                                            val target =
                                                (currentIndex + (offsetX / cellPx).toInt())
                                                    .coerceIn(0, images.lastIndex)
                                            if (target != currentIndex) {
                                                // removeAt then add moves the image: dragging B from
                                                // index 1 to 3 in [A, B, C, D, E] gives [A, C, D, B,
                                                // E].
                                                images.add(target, images.removeAt(currentIndex))
                                                // Resetting measures further movement from the new
                                                // slot and drops any leftover fraction; with cellPx
                                                // = 168 an offset of 200 moves one slot and the
                                                // remaining 32 is discarded.
                                                offsetX = 0f
                                            }
                                        }
                                    },
                                    onDragEnd = { draggingKey.value = null },
                                    onDragCancel = { draggingKey.value = null },
                                )
                            },
                    ) {
                        // A picked image is drawn straight from its uri, and an existing one is
                        // loaded from the address fullUrl() returns.
                        AsyncImage(
                            model = when (image) {
                                is EditableImage.Local -> image.uri
                                is EditableImage.Existing -> image.image.fullUrl()
                            },
                            contentDescription = "编辑图片",
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .size(56.dp)
                                .clip(MaterialTheme.shapes.small),
                        )
                        // The removal uses the index from the composition that drew this cell, and
                        // it is disabled while submitting.
                        IconButton(
                            onClick = { images.removeAt(index) },
                            enabled = !submitting,
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .size(20.dp)
                                .background(
                                    color = Color.Black.copy(alpha = 0.52f),
                                    shape = MaterialTheme.shapes.extraSmall,
                                ),
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.Close,
                                contentDescription = "删除图片",
                                tint = Color.White,
                                modifier = Modifier.size(14.dp),
                            )
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(20.dp))
        // An edit that would exceed 80 characters is rejected whole, so a paste that would reach
        // 85 leaves the title unchanged rather than truncating it; the other fields use the same
        // pattern with 2000, 60 and 500.
        OutlinedTextField(
            value = title.value,
            onValueChange = { if (it.length <= 80) title.value = it },
            label = { Text("标题") },
            supportingText = { Text("${title.value.length}/80") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(10.dp))
        // The field grows from four to eight visible lines, and the counter shows the untrimmed
        // length.
        OutlinedTextField(
            value = description.value,
            onValueChange = { if (it.length <= 2000) description.value = it },
            label = { Text("描述") },
            supportingText = { Text("${description.value.length}/2000") },
            maxLines = 8,
            minLines = 4,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            OutlinedTextField(
                value = city.value,
                onValueChange = { if (it.length <= 60) city.value = it },
                label = { Text("城市") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            OutlinedTextField(
                value = district.value,
                onValueChange = { if (it.length <= 60) district.value = it },
                label = { Text("区县") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(14.dp))
        Text(text = "获取方式", style = MaterialTheme.typography.labelLarge)
        Box {
            OutlinedButton(
                onClick = { deliveryMenuExpanded.value = true },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The label is found by matching the stored code against deliveryOptions.
                val selected = deliveryOptions.first { it.value == deliveryMethod.value }
                Text(selected.label, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Icon(imageVector = Icons.Outlined.ArrowDropDown, contentDescription = null)
            }
            // The menu is placed inside the Box so it opens anchored to the button; picking an
            // option stores its code and closes the menu.
            DropdownMenu(
                expanded = deliveryMenuExpanded.value,
                onDismissRequest = { deliveryMenuExpanded.value = false },
            ) {
                deliveryOptions.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option.label) },
                        onClick = {
                            deliveryMethod.value = option.value
                            deliveryMenuExpanded.value = false
                        },
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        // The note is optional and is not part of formValid.
        OutlinedTextField(
            value = deliveryNote.value,
            onValueChange = { if (it.length <= 500) deliveryNote.value = it },
            label = { Text("补充说明") },
            placeholder = { Text("自提地点、取件时间、注意事项") },
            maxLines = 4,
            minLines = 2,
            modifier = Modifier.fillMaxWidth(),
        )

        // The error text comes from the caller and is shown until the caller clears it.
        if (error != null) {
            Spacer(Modifier.height(12.dp))
            Text(text = error, color = MaterialTheme.colorScheme.error)
        }

        Spacer(Modifier.height(22.dp))
        // Given [Existing(7), Local(a), Existing(3), Local(b)], the refs become existing:7, new:0,
        // existing:3, new:1 and the uploaded uris become [a, b], so each new:n names the nth uri
        // in the second argument. Text fields are trimmed, and deliveryMethod is passed on as its
        // code.
        Button(
            onClick = {
                val localImages = images.filterIsInstance<EditableImage.Local>()
                // New images are referenced by their position in the uploaded uri list
                val localIndexes = localImages.mapIndexed { index, image -> image.key to index }.toMap()
                val orderedImageRefs = images.map { image ->
                    when (image) {
                        is EditableImage.Existing -> "existing:${image.image.id}"
                        is EditableImage.Local -> "new:${localIndexes.getValue(image.key)}"
                    }
                }
                onSubmit(
                    ItemFormData(
                        title = title.value.trim(),
                        description = description.value.trim(),
                        city = city.value.trim(),
                        district = district.value.trim(),
                        deliveryMethod = deliveryMethod.value,
                        deliveryNote = deliveryNote.value.trim(),
                        imageOrder = orderedImageRefs,
                    ),
                    localImages.map { it.uri },
                )
            },
            enabled = formValid && !submitting,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
        ) {
            // While submitting, a spinner replaces the label, and the button stays disabled so the
            // same form cannot be sent twice.
            if (submitting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.onPrimary,
                )
            } else {
                // The label depends on whether an existing item is being edited.
                Text(if (editingItem == null) "确认发布" else "保存修改")
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

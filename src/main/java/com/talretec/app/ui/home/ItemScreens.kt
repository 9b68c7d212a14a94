/*
 * Compose screens for browsing items and for viewing a single item. ItemListScreen keeps its own
 * editable copies of the filter text and sends a trimmed copy of the filters to onApplyFilters
 * only when the search button is pressed. It also watches whether the last list entry is on screen
 * and feeds that to a load-more collector. ItemDetailScreen shows the selected image, a thumbnail
 * strip and the item fields, and it enables joining or reporting based on the current user. It can
 * open FullScreenImageViewer, which writes the viewed page back into the detail screen's selected
 * index through a callback. Inside the viewer, each page's zoom is reset whenever another page
 * becomes the zoomed one.
 */
package com.talretec.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talretec.app.data.model.Item
import com.talretec.app.data.model.ItemFilters
import com.talretec.app.data.model.ItemImage
import com.talretec.app.data.model.UserSummary
import com.talretec.app.ui.common.RemoteImage
import com.talretec.app.ui.publish.deliveryOptions
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The list has three states, chosen in order: a spinner, an error with a retry button, or the list
 * itself. Rows are built by ItemListItemContent, which receives onSelectItem.
 */
@Composable
fun ItemListScreen(
    items: List<Item>,
    filters: ItemFilters,
    loading: Boolean,
    loadingMore: Boolean,
    hasMore: Boolean,
    loggedIn: Boolean,
    errorMessage: String?,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onApplyFilters: (ItemFilters) -> Unit,
    onSelectItem: (Item?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The three fields are keyed on filters, so a new filters value from the caller replaces
    // whatever was typed. Until that happens, the typed text survives recreation without being
    // applied.
    var keyword by rememberSaveable(filters) { mutableStateOf(filters.keyword) }
    var city by rememberSaveable(filters) { mutableStateOf(filters.city) }
    var district by rememberSaveable(filters) { mutableStateOf(filters.district) }
    val listState = rememberLazyListState()
    // The effect restarts when any key changes, so the collector is rebuilt with the current
    // hasMore, loadingMore and loggedIn values instead of stale ones.
    LaunchedEffect(listState, hasMore, loadingMore, loggedIn) {
        // The check counts every list entry, including the error, empty and loading rows. With 20
        // entries, a last visible index of 19 gives true. With no entries, null never equals -1,
        // so the check is false. distinctUntilChanged emits only on a change, so resting at the
        // bottom does not emit again until the effect restarts.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index == listState.layoutInfo.totalItemsCount - 1 }
            .distinctUntilChanged()
            .collect(ItemListLoadMoreCollector(hasMore, loggedIn, loadingMore, onLoadMore))
    }
    Column(modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            OutlinedTextField(
                value = keyword,
                onValueChange = { keyword = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = ComposableSingletons.keywordPlaceholder,
                leadingIcon = ComposableSingletons.searchIcon,
                singleLine = true,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = city, onValueChange = { city = it }, modifier = Modifier.weight(1f),
                    label = ComposableSingletons.cityLabel, singleLine = true,
                )
                OutlinedTextField(
                    value = district, onValueChange = { district = it }, modifier = Modifier.weight(1f),
                    label = ComposableSingletons.districtLabel, singleLine = true,
                )
                // Only keyword, city and district are replaced; copy keeps every other filter
                // field as it was. Text is trimmed only here, not while typing.
                Button(
                    onClick = { onApplyFilters(filters.copy(keyword = keyword.trim(), city = city.trim(), district = district.trim())) },
                    content = ComposableSingletons.searchText,
                )
            }
        }
        when {
            // Both full-screen states apply only when items is empty. A refresh or an error that
            // happens while items are shown keeps the list visible and falls through to the inline
            // rows below.
            loading && items.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            errorMessage != null && items.isEmpty() -> Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                MessageState(
                    icon = { Icon(Icons.Outlined.ErrorOutline, contentDescription = null) },
                    title = "加载失败",
                    subtitle = errorMessage,
                    modifier = Modifier.fillMaxWidth().height(240.dp),
                )
                OutlinedButton(onClick = onRefresh) { Text("重试") }
            }
            else -> LazyColumn(
                state = listState,
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Reaching this branch with an error means items is not empty, so the error
                // appears above the existing rows.
                if (errorMessage != null) item { Text(errorMessage, color = MaterialTheme.colorScheme.error) }
                // This placeholder can only show when loading is false and errorMessage is null,
                // because both of those cases with an empty list were handled above.
                if (items.isEmpty()) item(content = ComposableSingletons.emptyResultItem)
                // Keys come from item ids. LazyColumn requires them to be unique, so the same id
                // twice in items breaks the list.
                items(
                    count = items.size,
                    key = ItemListItemKey(items) { (it as Item).id },
                    contentType = ItemListItemContentType(items, ItemListItemsKeyDefault),
                ) { index -> ItemListItemContent(items, onSelectItem)(this, index) }
                // The loading row is the final entry, so it is counted in totalItemsCount by the
                // bottom check above.
                if (loadingMore) item(content = ComposableSingletons.loadingMoreItem)
            }
        }
    }
}

/**
 * The row is clickable as a whole. The first image's thumbnail is shown only when one exists, but
 * the spacer is always added.
 */
@Composable
fun ItemCard(item: Item, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            val cover = item.images.firstOrNull()
            if (cover != null) {
                RemoteImage(url = cover.thumbnailUrl, contentDescription = item.title, modifier = Modifier.size(84.dp))
            }
            Spacer(Modifier.size(12.dp))
            Column(Modifier.weight(1f)) {
                Text(item.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(item.description, maxLines = 2, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Null parts and a blank district are dropped before joining. For example, city
                // "A" with district "" gives "A", and city null with district "B" gives "B".
                Text(listOfNotNull(item.city, item.district?.takeIf { it.isNotBlank() }).joinToString(" · "), style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

@Composable
fun MessageState(icon: @Composable () -> Unit, title: String, subtitle: String, modifier: Modifier = Modifier) {
    Column(modifier.padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        icon()
        Spacer(Modifier.height(10.dp))
        Text(title, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Every status other than AVAILABLE and CLAIMED, including unknown ones, maps to the third label.
 */
internal fun statusLabel(status: String) = when (status) {
    "AVAILABLE" -> "可领取"
    "CLAIMED" -> "已认领"
    else -> "已下架"
}

/**
 * Join and report controls appear only when currentUser is not null. Report is offered only to
 * users who are not the owner, and the report reason is limited to 200 characters.
 */
@Composable
fun ItemDetailScreen(
    item: Item,
    currentUser: UserSummary?,
    joinError: String?,
    reportSubmitting: Boolean,
    onBack: () -> Unit,
    onJoinChat: () -> Unit,
    onReport: (String) -> Unit,
) {
    // The index is keyed on item.id, so opening another item starts from its first image. The
    // viewer and dialog flags below are not keyed.
    val selectedImage = remember(item.id) { mutableIntStateOf(0) }
    var viewerOpen by remember { mutableStateOf(false) }
    var reportOpen by remember { mutableStateOf(false) }
    // The reason is kept after cancelling the dialog and cleared only after a submit.
    var reason by remember { mutableStateOf("") }
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletons.detailTitle,
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletons.backIcon) },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp)) {
            // getOrNull shows no large image when there are no images or the index is out of
            // range.
            item.images.getOrNull(selectedImage.intValue)?.let { image ->
                RemoteImage(
                    url = image.url,
                    contentDescription = "${item.title} 大图",
                    modifier = Modifier.fillMaxWidth().aspectRatio(1f).clickable { viewerOpen = true },
                    contentScale = ContentScale.Fit,
                )
            }
            Spacer(Modifier.height(8.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(
                    count = item.images.size,
                    key = ItemDetailScreenItemKey(item.images) { (it as ItemImage).id },
                    contentType = ItemDetailScreenItemContentType(item.images, ItemDetailScreenItemsKeyDefault),
                ) { index -> ItemDetailScreenItemContent(item.images, item, selectedImage)(this, index) }
            }
            Spacer(Modifier.height(12.dp))
            Text(item.title, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(6.dp))
            Text(item.description)
            Spacer(Modifier.height(10.dp))
            Text("地点：" + listOfNotNull(item.city, item.district?.takeIf { it.isNotBlank() }).joinToString(" · "))
            // If no delivery option matches the stored value, the raw deliveryMethod string is
            // shown instead.
            Text("获取方式：" + (deliveryOptions.firstOrNull { it.value == item.deliveryMethod }?.label ?: item.deliveryMethod))
            item.deliveryNote?.let { Text("说明：$it") }
            Text("发布者：${item.owner.username} · ${statusLabel(item.status)}")
            Spacer(Modifier.height(16.dp))
            if (currentUser != null) {
                // The owner can always enter the chat; other users can join only while the status
                // is AVAILABLE.
                Button(onClick = onJoinChat, modifier = Modifier.fillMaxWidth(), enabled = item.status == "AVAILABLE" || item.owner.id == currentUser.id) {
                    Text(if (item.owner.id == currentUser.id) "进入群聊" else "我想要，加入群聊")
                }
                if (joinError != null) Text(joinError, color = MaterialTheme.colorScheme.error)
                if (item.owner.id != currentUser.id) {
                    TextButton(onClick = { reportOpen = true }, content = ComposableSingletons.reportText)
                }
            } else {
                Text("登录后可加入群聊", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
    if (reportOpen) {
        // Submit closes the dialog, passes the trimmed reason, then clears it. Submit is disabled
        // for a blank reason or while a report is being submitted. An edit that would make the
        // text longer than 200 characters is dropped whole, not truncated.
        AlertDialog(
            onDismissRequest = { reportOpen = false },
            title = ComposableSingletons.reportTitle,
            text = {
                OutlinedTextField(value = reason, onValueChange = { if (it.length <= 200) reason = it }, label = ComposableSingletons.reportReasonLabel)
            },
            confirmButton = {
                TextButton(
                    onClick = { reportOpen = false; onReport(reason.trim()); reason = "" },
                    enabled = reason.isNotBlank() && !reportSubmitting,
                    content = ComposableSingletons.submitReportText,
                )
            },
            dismissButton = { TextButton(onClick = { reportOpen = false }, content = ComposableSingletons.cancelReportText) },
        )
    }
    if (viewerOpen) {
        // The viewer starts at the current index and writes each page change back, so after
        // closing, the detail screen shows the last image viewed.
        FullScreenImageViewer(item.images, selectedImage.intValue, { selectedImage.intValue = it }) { viewerOpen = false }
    }
}

/**
 * The pager's page count comes from images.size. zoomedPage holds the index of the one page
 * allowed to stay zoomed, or null if none is.
 */
@Composable
private fun FullScreenImageViewer(images: List<ItemImage>, initialPage: Int, onPageChanged: (Int) -> Unit, onClose: () -> Unit) {
    val pagerState = rememberPagerState(initialPage = initialPage) { images.size }
    val zoomedPage = remember { mutableStateOf<Int?>(null) }
    LaunchedEffect(pagerState) {
        // Each current page is passed to the collector together with zoomedPage and onPageChanged.
        snapshotFlow { pagerState.currentPage }.collect(FullScreenImageViewerPageCollector(zoomedPage, onPageChanged))
    }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            val scale = remember { mutableFloatStateOf(1f) }
            val offset = remember { mutableStateOf(Offset.Zero) }
            val viewportWidth = remember { mutableIntStateOf(0) }
            val viewportHeight = remember { mutableIntStateOf(0) }
            // A page that is no longer the zoomed one goes back to its plain size.
            LaunchedEffect(zoomedPage.value) {
                if (zoomedPage.value != page) {
                    scale.floatValue = 1f
                    offset.value = Offset.Zero
                }
            }
            // The effect is keyed on the threshold result, so it runs only when the scale crosses
            // 1.01, not on every scale change. Values up to 1.01 count as unzoomed.
            LaunchedEffect(scale.floatValue > 1.01f) {
                if (scale.floatValue > 1.01f) zoomedPage.value = page
            }
            RemoteImage(
                url = images[page].url,
                contentDescription = "图片 ${page + 1}/${images.size}",
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxSize()
                    .onSizeChanged {
                        // zoomAndPan receives the measured size along with scale and offset for
                        // this page.
                        viewportWidth.intValue = it.width
                        viewportHeight.intValue = it.height
                    }
                    .pointerInput(page) { awaitEachGesture { zoomAndPan(scale, offset, viewportWidth, viewportHeight) } }
                    .graphicsLayer {
                        // Scale and offset are read inside graphicsLayer, so gestures change only
                        // the drawing and not the layout.
                        scaleX = scale.floatValue
                        scaleY = scale.floatValue
                        translationX = offset.value.x
                        translationY = offset.value.y
                    },
            )
        }
        IconButton(
            onClick = onClose,
            modifier = Modifier.align(Alignment.TopEnd).padding(12.dp).background(Color.Black.copy(alpha = 0.4f), RoundedCornerShape(50)),
            content = ComposableSingletons.closeViewerIcon,
        )
        // The counter is one-based: the first page shows "1/n".
        Text(
            "${pagerState.currentPage + 1}/${images.size}",
            color = Color.White,
            modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp),
        )
    }
}

/** Keeps a zoomed image covering the viewport: it may move at most by what the zoom added on each side. */
fun zoomableRemoteImageBoundedOffset(currentOffset: Offset, scale: Float, viewportWidth: Int, viewportHeight: Int): Offset {
    // The allowed shift is half the extra size in each direction. For example, width 1000 at scale
    // 2 gives maxX 500, so x 700 becomes 500. At scale 1 the offset is forced to zero. A scale
    // below 1 makes the range empty, and coerceIn then throws.
    val maxX = viewportWidth * (scale - 1f) / 2f
    val maxY = viewportHeight * (scale - 1f) / 2f
    return Offset(currentOffset.x.coerceIn(-maxX, maxX), currentOffset.y.coerceIn(-maxY, maxY))
}

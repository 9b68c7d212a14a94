/*
 * Holds fixed composable lambdas for the home screen's list items, search controls, report dialog
 * and detail screen, each built once when the object initialises and then reused rather than
 * recreated on every recomposition. The receiver type decides where each one fits: LazyItemScope
 * lambdas are lazy list item content, RowScope lambdas are row-scoped slot content, and plain ones
 * are generic slots. All text is literal strings.
 */
package com.talretec.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletons {
  /**
   * A full-width row that centres a small 22 dp spinner with a 2 dp stroke inside 12 dp padding,
   * sized to sit as a single lazy list item.
   */
  public val loadingMoreItem: @Composable LazyItemScope.() -> Unit = {
    Row(
      modifier = Modifier.fillMaxWidth().padding(12.dp),
      horizontalArrangement = Arrangement.Center,
      verticalAlignment = Alignment.Top
    ) {
      CircularProgressIndicator(
        modifier = Modifier.size(22.dp),
        strokeWidth = 2.dp
      )
    }
  }

  /**
   * Passes MessageState a full-width modifier with a fixed 240 dp height, the inventory icon slot
   * and two literal strings.
   */
  public val emptyResultItem: @Composable LazyItemScope.() -> Unit = {
    MessageState(
      icon = emptyResultIcon,
      title = "没有找到物品",
      subtitle = "换一组搜索条件再试试",
      modifier = Modifier.fillMaxWidth().height(240.dp)
    )
  }

  /**
   * Declared after its first use in emptyResultItem; object properties initialise in order, so
   * this icon must be set before that lambda is invoked, which only happens at composition time.
   */
  public val emptyResultIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Inventory2, contentDescription = null) }

  /**
   * The RowScope receiver lays the icon, the 6 dp gap and the label out horizontally. The icon has
   * no content description, so the label text carries the meaning for accessibility.
   */
  public val searchText: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Search, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("搜索")
  }

  public val submitReportText: @Composable RowScope.() -> Unit = { Text("提交举报") }

  /**
   * The auto-mirrored arrow flips in right-to-left layouts. Because this slot is icon-only, it
   * gets a content description.
   */
  public val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回")
  }

  public val keywordPlaceholder: @Composable () -> Unit = { Text("搜索标题") }

  public val cityLabel: @Composable () -> Unit = { Text("城市") }

  public val searchIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Search, contentDescription = null) }

  public val cancelReportText: @Composable RowScope.() -> Unit = { Text("取消") }

  public val reportTitle: @Composable () -> Unit = { Text("举报物品") }

  /**
   * The error colour is read from the theme at composition time, so it follows whichever colour
   * scheme is active.
   */
  public val reportText: @Composable RowScope.() -> Unit = {
    Text("举报此物品", color = MaterialTheme.colorScheme.error)
  }

  public val districtLabel: @Composable () -> Unit = { Text("区域") }

  public val detailTitle: @Composable () -> Unit = { Text("物品详情") }

  /**
   * The white tint is fixed and does not come from the theme.
   */
  public val closeViewerIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Close, contentDescription = "关闭图片预览", tint = Color.White)
  }

  public val reportReasonLabel: @Composable () -> Unit = { Text("举报原因") }
}

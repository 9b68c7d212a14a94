/*
 * Holds the profile screen's fixed composable content as shared, prebuilt lambda instances, so
 * callers reuse one object instead of building a new lambda on each recomposition. Each property
 * wraps a block in composableLambdaInstance with its own integer key, and `tracked` is false for
 * every one of them. None of the blocks reads outside state, so they are safe to share across
 * calls. The receiver type shows where a block can go. A plain `() -> Unit` block fills a slot
 * such as a title, a body text or an icon. A `RowScope` block fills a row-shaped content slot like
 * a material3 button's. A `LazyItemScope` block is the body of a lazy-list item.
 */
package com.talretec.app.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Publish
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Static composable lambdas of the profile screen, kept as shared singleton instances.
 */
internal object `ComposableSingletons$ProfileScreenKt` {
    /**
     * The property name mirrors the key. A negative key is written with an underscore, so key
     * -1731204817 appears as `lambda$_1731204817` further down. The keys in this object are all
     * distinct.
     */
    internal val `lambda$1037459538`: @Composable () -> Unit = composableLambdaInstance(
        key = 1037459538,
        tracked = false,
        block = @Composable {
            // This icon has a content description because the block shows no visible text, so
            // screen readers need the description to announce the action.
            Icon(Icons.AutoMirrored.Outlined.Logout, contentDescription = "\u9000\u51fa\u767b\u5f55")
        },
    )
    /**
     * This block lays out an icon, a spacer and a label for a row slot.
     */
    internal val `lambda$1955433037`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 1955433037,
        tracked = false,
        block = @Composable { _: RowScope ->
            Icon(Icons.Outlined.Add, contentDescription = null)
            // The 8 dp gap here is wider than the 6 dp used by the smaller edit and lock entries
            // below.
            Spacer(Modifier.width(8.dp))
            // The label is the only accessible name for this row, because its icon passes a null
            // description.
            Text("\u53d1\u5e03\u95f2\u7f6e\u7269\u54c1")
        },
    )
    /**
     * This block lays out an icon and a label with a 6 dp gap.
     */
    internal val `lambda$370353350`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 370353350,
        tracked = false,
        block = @Composable { _: RowScope ->
            Icon(Icons.Outlined.Edit, contentDescription = null)
            // The 6 dp gap matches the lock, support and delete rows that follow.
            Spacer(Modifier.width(6.dp))
            Text("\u4fee\u6539\u7528\u6237\u540d")
        },
    )
    /**
     * The key is negative, so the property name carries an underscore where the minus sign would
     * be.
     */
    internal val `lambda$_1731204817`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -1731204817,
        tracked = false,
        block = @Composable { _: RowScope ->
            Icon(Icons.Outlined.Lock, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text("\u4fee\u6539\u5bc6\u7801")
        },
    )
    internal val `lambda$1669437543`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 1669437543,
        tracked = false,
        block = @Composable { _: RowScope ->
            Icon(Icons.Outlined.AdminPanelSettings, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("\u8fdb\u5165\u7ba1\u7406\u5458\u540e\u53f0")
        },
    )
    /**
     * This block is an icon-only slot, so it carries its own content description.
     */
    internal val `lambda$967826136`: @Composable () -> Unit = composableLambdaInstance(
        key = 967826136,
        tracked = false,
        block = @Composable {
            // The description is the only accessible name for this icon.
            Icon(Icons.Outlined.Refresh, contentDescription = "\u5237\u65b0\u6211\u7684\u53d1\u5e03")
        },
    )
    /**
     * This lazy-list item shows a loading indicator in place of content.
     */
    internal val `lambda$38275586`: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = 38275586,
        tracked = false,
        block = @Composable { _: LazyItemScope ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                horizontalArrangement = Arrangement.Center,
            ) {
                // A Row with `Arrangement.Center` centers the indicator across the full width. The
                // 24 dp padding keeps it off the list edges and neighbouring items.
                CircularProgressIndicator()
            }
        },
    )
    /**
     * This lazy-list item holds placeholder text.
     */
    internal val `lambda$2114858681`: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = 2114858681,
        tracked = false,
        block = @Composable { _: LazyItemScope ->
            Text(
                "\u4f60\u8fd8\u6ca1\u6709\u53d1\u5e03\u7269\u54c1",
                modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
    )
    /**
     * This row slot holds text only, with no icon.
     */
    internal val `lambda$986036984`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 986036984,
        tracked = false,
        block = @Composable { _: RowScope -> Text("\u4f7f\u7528\u6761\u6b3e") },
    )
    internal val `lambda$450600481`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 450600481,
        tracked = false,
        block = @Composable { _: RowScope -> Text("\u9690\u79c1\u653f\u7b56") },
    )
    internal val `lambda$_1197031109`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -1197031109,
        tracked = false,
        block = @Composable { _: RowScope ->
            Icon(Icons.Outlined.SupportAgent, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text("\u8054\u7cfb\u4e0e\u5e2e\u52a9")
        },
    )
    /**
     * The icon and the label both take the theme's error colour, which sets this row apart from
     * the neutral rows above it.
     */
    internal val `lambda$_1090964796`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -1090964796,
        tracked = false,
        block = @Composable { _: RowScope ->
            Icon(Icons.Outlined.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error)
            Spacer(Modifier.width(6.dp))
            Text("\u6ce8\u9500\u8d26\u53f7", color = MaterialTheme.colorScheme.error)
        },
    )
    /**
     * This item adds 16 dp of vertical space in a lazy list, with no visible content.
     */
    internal val `lambda$713496311`: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = 713496311,
        tracked = false,
        block = @Composable { _: LazyItemScope -> Spacer(Modifier.height(16.dp)) },
    )
    internal val `lambda$494835104`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 494835104,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("\u5220\u9664", color = MaterialTheme.colorScheme.error)
        },
    )
    internal val `lambda$1448607326`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 1448607326,
        tracked = false,
        block = @Composable { _: RowScope -> Text("\u53d6\u6d88") },
    )
    /**
     * This no-receiver block holds a single line of text, the shape of a title slot.
     */
    internal val `lambda$_164444231`: @Composable () -> Unit = composableLambdaInstance(
        key = -164444231,
        tracked = false,
        block = @Composable { Text("\u5220\u9664\u7269\u54c1\uff1f") },
    )
    internal val `lambda$_1835041768`: @Composable () -> Unit = composableLambdaInstance(
        key = -1835041768,
        tracked = false,
        block = @Composable {
            Text("\u5220\u9664\u540e\uff0c\u76f8\u5173\u56fe\u7247\u3001\u7fa4\u804a\u548c\u804a\u5929\u8bb0\u5f55\u90fd\u4f1a\u4e00\u5e76\u5220\u9664\uff0c\u4e14\u65e0\u6cd5\u6062\u590d\u3002")
        },
    )
    internal val `lambda$258111881`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 258111881,
        tracked = false,
        block = @Composable { _: RowScope -> Text("\u786e\u8ba4\u64a4\u9500") },
    )
    internal val `lambda$2005183175`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 2005183175,
        tracked = false,
        block = @Composable { _: RowScope -> Text("\u53d6\u6d88") },
    )
    internal val `lambda$_1949136542`: @Composable () -> Unit = composableLambdaInstance(
        key = -1949136542,
        tracked = false,
        block = @Composable { Text("\u64a4\u9500\u8ba4\u9886\uff1f") },
    )
    internal val `lambda$_1075600895`: @Composable () -> Unit = composableLambdaInstance(
        key = -1075600895,
        tracked = false,
        block = @Composable {
            Text("\u7269\u54c1\u5c06\u6062\u590d\u4e3a\u53ef\u8ba4\u9886\uff0c\u5f53\u524d\u8ba4\u9886\u79c1\u804a\u53ca\u5176\u6d88\u606f\u4f1a\u88ab\u5220\u9664\uff0c\u539f\u7fa4\u804a\u91cd\u65b0\u5f00\u653e\u53d1\u8a00\u3002")
        },
    )
    internal val `lambda$1854996260`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 1854996260,
        tracked = false,
        block = @Composable { _: RowScope -> Text("\u53d6\u6d88") },
    )
    internal val `lambda$276319977`: @Composable () -> Unit = composableLambdaInstance(
        key = 276319977,
        tracked = false,
        block = @Composable { Text("\u6ce8\u9500\u8d26\u53f7\uff1f") },
    )
    internal val `lambda$1994955669`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 1994955669,
        tracked = false,
        block = @Composable { _: RowScope -> Text("\u53d6\u6d88") },
    )
    internal val `lambda$300631152`: @Composable () -> Unit = composableLambdaInstance(
        key = 300631152,
        tracked = false,
        block = @Composable { Text("\u4fee\u6539\u7528\u6237\u540d") },
    )
    /**
     * This is a plain text block with no styling applied.
     */
    internal val `lambda$128080319`: @Composable () -> Unit = composableLambdaInstance(
        key = 128080319,
        tracked = false,
        block = @Composable { Text("\u65b0\u7528\u6237\u540d") },
    )
    internal val `lambda$_1655753941`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -1655753941,
        tracked = false,
        block = @Composable { _: RowScope -> Text("\u53d6\u6d88") },
    )
    internal val `lambda$_741672272`: @Composable () -> Unit = composableLambdaInstance(
        key = -741672272,
        tracked = false,
        block = @Composable { Text("\u4fee\u6539\u5bc6\u7801") },
    )
    /**
     * The lock icon has a null description, so it relies on nearby text for its accessible name.
     */
    internal val `lambda$207886810`: @Composable () -> Unit = composableLambdaInstance(
        key = 207886810,
        tracked = false,
        block = @Composable { Icon(Icons.Outlined.Lock, contentDescription = null) },
    )
    internal val `lambda$_1588923034`: @Composable () -> Unit = composableLambdaInstance(
        key = -1588923034,
        tracked = false,
        block = @Composable {
            // Without this description the icon would have no accessible name, since the block
            // shows no text.
            Icon(Icons.Outlined.MoreVert, contentDescription = "\u7ba1\u7406\u7269\u54c1")
        },
    )
    internal val `lambda$2102299279`: @Composable () -> Unit = composableLambdaInstance(
        key = 2102299279,
        tracked = false,
        block = @Composable { Text("\u7f16\u8f91") },
    )
    internal val `lambda$2121490578`: @Composable () -> Unit = composableLambdaInstance(
        key = 2121490578,
        tracked = false,
        block = @Composable { Icon(Icons.Outlined.Edit, contentDescription = null) },
    )
    internal val `lambda$1183108458`: @Composable () -> Unit = composableLambdaInstance(
        key = 1183108458,
        tracked = false,
        block = @Composable { Text("\u6682\u65f6\u4e0b\u67b6") },
    )
    internal val `lambda$381959085`: @Composable () -> Unit = composableLambdaInstance(
        key = 381959085,
        tracked = false,
        block = @Composable { Icon(Icons.Outlined.VisibilityOff, contentDescription = null) },
    )
    internal val `lambda$_713065965`: @Composable () -> Unit = composableLambdaInstance(
        key = -713065965,
        tracked = false,
        block = @Composable { Text("\u6062\u590d\u4e0a\u67b6") },
    )
    internal val `lambda$_1818467434`: @Composable () -> Unit = composableLambdaInstance(
        key = -1818467434,
        tracked = false,
        block = @Composable { Icon(Icons.Outlined.Publish, contentDescription = null) },
    )
    internal val `lambda$520998322`: @Composable () -> Unit = composableLambdaInstance(
        key = 520998322,
        tracked = false,
        block = @Composable { Text("\u64a4\u9500\u8ba4\u9886") },
    )
    internal val `lambda$_584403147`: @Composable () -> Unit = composableLambdaInstance(
        key = -584403147,
        tracked = false,
        block = @Composable { Icon(Icons.AutoMirrored.Outlined.Undo, contentDescription = null) },
    )
    internal val `lambda$_461535418`: @Composable () -> Unit = composableLambdaInstance(
        key = -461535418,
        tracked = false,
        block = @Composable { Text("\u5220\u9664") },
    )
    internal val `lambda$801433737`: @Composable () -> Unit = composableLambdaInstance(
        key = 801433737,
        tracked = false,
        block = @Composable { Icon(Icons.Outlined.Delete, contentDescription = null) },
    )
}

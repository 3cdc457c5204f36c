/*
 * Builds the settings and about page as one scrolling column of grouped cards, with four pop-up
 * dialogs drawn after it. AboutScreen reads five state flows from AboutViewModel, and each time
 * one emits, the affected rows redraw. Tapping a row does one of three things: it calls a
 * navigation lambda passed in by the caller, calls a view-model method, or sets a local flag that
 * shows an AlertDialog. AboutOperationEntries adds an optional card built from the operations
 * composition locals, and the last two helpers resolve the view model again through viewModel()
 * rather than taking it as a parameter.
 */
package com.example.movielab.ui.screens.about

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.FilterAlt
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.PlayCircleOutline
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.movielab.R
import com.example.movielab.data.local.datastore.AppDataMode
import com.example.movielab.ops.localOperationAction
import com.example.movielab.ops.localOperations
import com.example.movielab.ui.theme.blushPill
import com.example.movielab.ui.theme.coffeePrimary
import com.example.movielab.ui.theme.textPrimary
import com.example.movielab.ui.theme.textSecondary
import com.example.movielab.ui.theme.warmBorder
import com.example.movielab.ui.theme.warmCardBackground
import com.example.movielab.ui.theme.warmWhite

@Composable
fun AboutScreen(
    onNavigateToSourceManagement: () -> Unit,
    onNavigateToHistory: () -> Unit,
    onNavigateToFavorite: () -> Unit,
    viewModel: AboutViewModel = viewModel(),
    modifier: Modifier = Modifier
) {
    // Each collectAsState subscribes for as long as the screen is in composition and starts from
    // the flow's current value, so the first frame already shows real counts and settings.
    val enabledSourcesCount by viewModel.enabledSourcesCount.collectAsState()
    val totalSourcesCount by viewModel.totalSourcesCount.collectAsState()
    val playbackSettings by viewModel.playbackSettings.collectAsState()
    val cacheSize by viewModel.cacheSize.collectAsState()
    val toastMessage by viewModel.toastMessage.collectAsState()

    // The context is read here, during composition, because LocalContext.current cannot be read
    // inside the coroutine that LaunchedEffect starts.
    val context = LocalContext.current
    // The effect restarts whenever toastMessage changes, and it does nothing when the message is
    // null. When a message is present, the toast is shown first and clearToastMessage is called
    // afterwards, in that order.
    LaunchedEffect(toastMessage) {
        toastMessage?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.clearToastMessage()
        }
    }

    // 弹窗状态控控
    var showMovieInfoDialog by remember { mutableStateOf(false) }
    // These flags use remember, not rememberSaveable. An open dialog therefore survives
    // recomposition but closes after a configuration change such as rotation.
    var showParserDialog by remember { mutableStateOf(false) }
    var showFilterDialog by remember { mutableStateOf(false) }
    var showCacheDialog by remember { mutableStateOf(false) }

    // Modifier order matters here: the background fills behind the status bar, and the status-bar
    // inset is applied before scrolling. The padding comes after verticalScroll, so it belongs to
    // the scrolled content rather than shrinking the viewport.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(warmWhite)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 12.dp)
    ) {
        // 0. 顶部的版本卡片
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(warmCardBackground)
                .padding(20.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(coffeePrimary),
                    contentAlignment = Alignment.Center
                ) {
                    // The logo tile is a fixed two-character text label centred in a 56dp rounded
                    // square, not an image resource.
                    Text("青屿", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(modifier = Modifier.width(16.dp))
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.app_name), color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        Spacer(modifier = Modifier.width(8.dp))
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(blushPill)
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        ) {
                            // The version badge is a fixed literal, so it does not change with the
                            // build's version settings.
                            Text("V1.0.0", color = coffeePrimary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                    Text("全新现代 Android 原生影视应用", color = textSecondary, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
                }
            }
        }

        Spacer(modifier = Modifier.height(20.dp))

        // If there are no operations or no entries, this call emits nothing, including its
        // trailing spacer, so the next heading sits directly under the version card's spacer.
        AboutOperationEntries()

        // 1. 主配置管理大项
        Text(
            "核心管理",
            color = textSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 4.dp, bottom = 8.dp)
        )
        // The description is built from two independent flows. For example, 3 enabled out of 12
        // renders as "3 / 12 已启用", and the two numbers may briefly come from different emissions.
        SettingGroupCard {
            SettingRowItem(
                icon = Icons.Outlined.Dns,
                title = "站源管理",
                description = "$enabledSourcesCount / $totalSourcesCount 已启用",
                onClick = onNavigateToSourceManagement
            )
            HorizontalDivider(thickness = 0.5.dp, color = warmBorder.copy(alpha = 0.5f))
            SettingRowItem(
                icon = Icons.Outlined.Tune,
                title = "影视资料",
                description = "订阅影视资料，与播放站源独立",
                onClick = { showMovieInfoDialog = true }
            )
            HorizontalDivider(thickness = 0.5.dp, color = warmBorder.copy(alpha = 0.5f))
            // Tapping this row calls resetToDefaultBuiltinSources immediately, with no
            // confirmation dialog. The count of 12 in the title and description is fixed text, not
            // read from the data.
            SettingRowItem(
                icon = Icons.Outlined.Dns,
                title = "同步最新内置站源 (12条)",
                description = "更新为12个真实内置影视站源 (清除旧占位)",
                onClick = { viewModel.resetToDefaultBuiltinSources() }
            )
            HorizontalDivider(thickness = 0.5.dp, color = warmBorder.copy(alpha = 0.5f))
            SettingRowItem(
                icon = Icons.Outlined.Tune,
                title = "解析接口管理",
                description = "标准直链解析已就绪",
                onClick = { showParserDialog = true }
            )
            HorizontalDivider(thickness = 0.5.dp, color = warmBorder.copy(alpha = 0.5f))
            SettingRowItem(
                icon = Icons.Outlined.FilterAlt,
                title = "过滤规则管理",
                description = "智能广告与异常数据拦截",
                onClick = { showFilterDialog = true }
            )
        }

        Spacer(modifier = Modifier.height(20.dp))

        // 2. 播放选项与体验偏好分类
        Text(
            "播放与体验",
            color = textSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 4.dp, bottom = 8.dp)
        )
        SettingGroupCard {
            // The switch is controlled: it shows playbackSettings.hardwareAcceleration and only
            // changes position once the view model's update causes playbackSettings to emit a new
            // value.
            SettingToggleItem(
                icon = Icons.Outlined.PlayCircleOutline,
                title = "硬件加速解码",
                description = "提升高分辨率播放流畅度与能效",
                checked = playbackSettings.hardwareAcceleration,
                onCheckedChange = { viewModel.updateHardwareAccel(it) }
            )
            HorizontalDivider(thickness = 0.5.dp, color = warmBorder.copy(alpha = 0.5f))
            SettingToggleItem(
                icon = Icons.Outlined.Settings,
                title = "自动跳过片头片尾",
                description = "根据标记自动跃进视频片头",
                checked = playbackSettings.autoSkipIntroOutro,
                onCheckedChange = { viewModel.updateAutoSkip(it) }
            )
        }

        Spacer(modifier = Modifier.height(20.dp))

        // 3. 数据与本地历史分类
        Text(
            "数据与存储",
            color = textSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 4.dp, bottom = 8.dp)
        )
        SettingGroupCard {
            SettingRowItem(
                icon = Icons.Outlined.History,
                title = "播放历史",
                description = "查看与管理观看进度",
                onClick = onNavigateToHistory
            )
            HorizontalDivider(thickness = 0.5.dp, color = warmBorder.copy(alpha = 0.5f))
            SettingRowItem(
                icon = Icons.Outlined.FavoriteBorder,
                title = "我的收藏",
                description = "已保存的影片列表",
                onClick = onNavigateToFavorite
            )
            HorizontalDivider(thickness = 0.5.dp, color = warmBorder.copy(alpha = 0.5f))
            // cacheSize is interpolated exactly as the view model formats it. The same value is
            // repeated in the confirmation dialog below.
            SettingRowItem(
                icon = Icons.Outlined.CleaningServices,
                title = "缓存管理",
                description = "当前缓存 $cacheSize",
                onClick = { showCacheDialog = true }
            )
        }

        Spacer(modifier = Modifier.height(20.dp))

        Text(
            "展示资料来自用户订阅中的影视接口。接口技术连通不代表获得内容版权或公开商业分发授权。",
            color = textSecondary,
            fontSize = 11.sp,
            lineHeight = 16.sp,
            modifier = Modifier.padding(vertical = 8.dp)
        )

        Text(
            stringResource(R.string.app_disclaimer),
            color = textSecondary.copy(alpha = 0.7f),
            fontSize = 11.sp,
            lineHeight = 16.sp,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp)
        )

        Spacer(modifier = Modifier.height(24.dp))
    }

    // ==== 交互 Dialog 弹窗实现 ====
    if (showMovieInfoDialog) {
        // Each dialog is declared outside the Column because AlertDialog opens its own window, so
        // its position in the tree does not affect layout. Both dismissing and pressing 关闭 only
        // reset the flag.
        AlertDialog(
            onDismissRequest = { showMovieInfoDialog = false },
            title = { Text("影视资料 (Movie Info)", fontWeight = FontWeight.Bold) },
            text = { MovieInfoSetup() },
            confirmButton = { TextButton(onClick = { showMovieInfoDialog = false }) { Text("关闭", color = coffeePrimary) } }
        )
    }

    if (showParserDialog) {
        AlertDialog(
            onDismissRequest = { showParserDialog = false },
            title = { Text("解析接口 (Parse Config)", fontWeight = FontWeight.Bold) },
            text = { ParserConfigSetup() },
            confirmButton = { TextButton(onClick = { showParserDialog = false }) { Text("关闭", color = coffeePrimary) } }
        )
    }

    if (showFilterDialog) {
        AlertDialog(
            onDismissRequest = { showFilterDialog = false },
            title = { Text("广告与异常过滤拦截 (Filter)", fontWeight = FontWeight.Bold) },
            text = { FilterConfigSetup() },
            confirmButton = { TextButton(onClick = { showFilterDialog = false }) { Text("关闭", color = coffeePrimary) } }
        )
    }

    if (showCacheDialog) {
        AlertDialog(
            onDismissRequest = { showCacheDialog = false },
            title = { Text("清理应用缓存", fontWeight = FontWeight.Bold) },
            text = { Text("确定要清除海报图片和临时网络缓存吗？当前占用 $cacheSize。") },
            confirmButton = {
                Button(onClick = { viewModel.clearCache(); showCacheDialog = false }, colors = ButtonDefaults.buttonColors(containerColor = coffeePrimary)) { Text("清理") }
            },
            dismissButton = { TextButton(onClick = { showCacheDialog = false }) { Text("取消", color = textSecondary) } }
        )
    }
}

@Composable
private fun AboutOperationEntries() {
    // When no operations object is provided through the composition local, the function returns
    // before reading anything else, and nothing is drawn.
    val operations = localOperations.current ?: return
    val onAction = localOperationAction.current
    val config = operations.snapshot.config
    // hasPageEntries is captured once per composition. Page entries take priority; only when none
    // exist does the list fall back to the "about.quick_actions" entries, and a null config gives
    // an empty list.
    val hasPageEntries = config?.hasPageEntries() == true
    val entries = if (hasPageEntries) {
        config?.pageEntries
    } else {
        config?.getEntries("about.quick_actions")
    }.orEmpty()
    if (entries.isEmpty()) return

    SettingGroupCard {
        // A divider is placed before every entry except the first, so for three entries exactly
        // two dividers appear.
        entries.forEachIndexed { index, entry ->
            if (index > 0) HorizontalDivider(thickness = 0.5.dp, color = warmBorder.copy(alpha = 0.5f))
            SettingRowItem(
                icon = entryIcon(entry.icon),
                title = entry.title,
                description = entry.description.orEmpty(),
                onClick = {
                    // 点击时按最新配置重新查找条目，配置类型变化则忽略
                    val freshConfig = operations.client.config
                    if (freshConfig != null && freshConfig.hasPageEntries() == hasPageEntries) {
                        // The click handler reads operations.client.config at tap time instead of
                        // the snapshot used for drawing. If the config is now null, or it has
                        // switched between page entries and quick actions since this frame was
                        // drawn, the tap is dropped.
                        val freshEntries = if (hasPageEntries) freshConfig.pageEntries else freshConfig.getEntries("about.quick_actions")
                        // The entry is looked up again by id, so a renamed or updated entry runs
                        // its current action. An entry removed since the last draw finds nothing
                        // and the tap does nothing.
                        val freshEntry = freshEntries.firstOrNull { it.id == entry.id }
                        // onAction returns a Boolean, and the click is recorded only when it
                        // returns true, so unhandled actions are never counted.
                        if (freshEntry != null && onAction(freshEntry.action)) {
                            // The recording call matches where the entry came from:
                            // recordPageEntryClick for page entries, and recordUiEntryClick with
                            // the same "about.quick_actions" key used for the lookup.
                            if (hasPageEntries) operations.client.recordPageEntryClick(freshEntry) else operations.client.recordUiEntryClick("about.quick_actions", freshEntry)
                        }
                    }
                }
            )
        }
    }
    // This spacer is reached only when at least one entry was drawn, because both early returns
    // skip it.
    Spacer(modifier = Modifier.height(20.dp))
}

/**
 * Maps the icon key string from configuration to a Material vector. Any key not listed, for
 * example "star" or an empty string, falls back to the Info outline icon.
 */
private fun entryIcon(icon: String): ImageVector = when (icon) {
    "help" -> Icons.AutoMirrored.Outlined.HelpOutline
    "link" -> Icons.Outlined.Link
    "group" -> Icons.Outlined.Groups
    "message" -> Icons.Outlined.ChatBubbleOutline
    "app" -> Icons.Outlined.Apps
    "gift" -> Icons.Outlined.CardGiftcard
    "download" -> Icons.Outlined.Download
    else -> Icons.Outlined.Info
}

// === 子组件：统一的圆角分组外壳容器 ===
@Composable
private fun SettingGroupCard(content: @Composable () -> Unit) {
    // The card clips to 20dp corners before drawing its background, so child rows and their click
    // ripples stay inside the rounded shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(warmCardBackground)
            .padding(horizontal = 16.dp, vertical = 6.dp)
    ) {
        // The content lambda runs inside this Column, so the callers' rows and dividers stack
        // vertically in the order they are called.
        content()
    }
}

// === 子组件：原生进入式简报行 ===
@Composable
private fun SettingRowItem(
    icon: ImageVector,
    title: String,
    description: String,
    onClick: () -> Unit
) {
    // clickable is applied before padding, so the touch target and ripple cover the full padded
    // row height rather than only the text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // contentDescription is null for both icons, so accessibility services read only the title
        // and description text.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = coffeePrimary
        )
        Spacer(modifier = Modifier.width(14.dp))
        // weight(1f) gives the text column all the space the two icons leave, which keeps the
        // chevron pinned to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            // Blank descriptions are omitted entirely. Operation entries with a null description
            // are passed as an empty string and therefore show only their title.
            if (description.isNotBlank()) {
                Text(description, color = textSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
            }
        }
        Icon(
            Icons.Filled.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = textSecondary
        )
    }
}

// === 子组件：原生开关行 ===
@Composable
private fun SettingToggleItem(
    icon: ImageVector,
    title: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // Unlike SettingRowItem, this row itself has no click handler, so only the Switch responds to
    // touch.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = coffeePrimary
        )
        Spacer(modifier = Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            // The description is always drawn here, even when blank, so a blank value would still
            // leave its top padding.
            Text(description, color = textSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
        }
        // The unchecked border is transparent, and the track colour alone distinguishes the off
        // state from the coffeePrimary on state.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = coffeePrimary,
                uncheckedThumbColor = Color.White,
                uncheckedTrackColor = Color(0xFFD6CBC5),
                uncheckedBorderColor = Color.Transparent
            )
        )
    }
}

// === 弹窗内容：影视资料说明与数据模式选择 ===
@Composable
private fun MovieInfoSetup(viewModel: AboutViewModel = viewModel()) {
    // dataMode drives which radio button is selected. The selection moves only after
    // updateDataMode has changed the flow.
    val dataMode by viewModel.dataMode.collectAsState()
    Column {
        AboutScreenSingletons.movieInfoDescription()
        Spacer(modifier = Modifier.height(12.dp))
        // One row is drawn for every AppDataMode constant, in declaration order. Both the row and
        // its radio button call updateDataMode, so tapping either the label or the circle selects
        // that mode.
        AppDataMode.entries.forEach { mode ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { viewModel.updateDataMode(mode) },
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(
                    selected = dataMode == mode,
                    onClick = { viewModel.updateDataMode(mode) },
                    colors = RadioButtonDefaults.colors(selectedColor = coffeePrimary)
                )
                // The label comes from each mode's displayName rather than its enum name.
                Text(mode.displayName, color = textPrimary, fontSize = 14.sp)
            }
        }
    }
}

// === 弹窗内容：解析接口说明 ===
@Composable
private fun ParserConfigSetup() {
    // The parser dialog body shows only the content supplied by AboutScreenSingletons and has no
    // controls of its own.
    AboutScreenSingletons.parserDescription()
}

// === 弹窗内容：过滤规则说明 ===
@Composable
private fun FilterConfigSetup() {
    // The filter dialog body likewise shows only the content supplied by AboutScreenSingletons.
    AboutScreenSingletons.filterDescription()
}

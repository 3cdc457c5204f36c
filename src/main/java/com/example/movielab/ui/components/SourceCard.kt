/*
 * Renders one source as a rounded card: a left column with the source's name, optional badges, a
 * line with its type and protocol and a test-status indicator, then an enable switch and an
 * overflow menu on the right. Beyond whether the menu is open, the card holds no state of its own.
 * Every user action goes out through the callbacks, so the card changes only when the caller
 * passes new values for source, testing and primary.
 */
package com.example.movielab.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.movielab.data.model.SourceItem
import com.example.movielab.data.model.SourceStatus
import com.example.movielab.ui.theme.coffeePrimary
import com.example.movielab.ui.theme.statusError
import com.example.movielab.ui.theme.statusSuccess
import com.example.movielab.ui.theme.textPrimary
import com.example.movielab.ui.theme.textSecondary
import com.example.movielab.ui.theme.warmCardBackground

/**
 * The caller supplies testing and primary separately from source, so both flags depend on the
 * caller's state and not on fields of SourceItem. Passing null for onSetPrimary removes the
 * set-primary entry from the menu. The caller's modifier is applied first, before the card's own
 * fill, clip, background and padding.
 */
@Composable
fun SourceCard(
    source: SourceItem,
    modifier: Modifier = Modifier,
    testing: Boolean = false,
    primary: Boolean = false,
    onToggle: (Boolean) -> Unit,
    onTest: () -> Unit,
    onSetPrimary: (() -> Unit)? = null,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // The menu-open flag is remembered, so it survives recomposition. It starts false again if the
    // card leaves composition and comes back.
    var menuExpanded by remember { mutableStateOf(false) }

    // Modifier order matters here. Clip comes before background so the fill is cut to the 20dp
    // corners. Padding comes last so it insets the content inside the coloured area instead of
    // adding space around it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(warmCardBackground)
            .padding(horizontal = 20.dp, vertical = 16.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Left: name + subtitle + badges
            Column(modifier = Modifier.weight(1f)) {
                // The badges follow the name in a fixed order, built-in first and then primary.
                // Each badge brings its own spacer, so a missing badge leaves no gap.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = source.name,
                        color = textPrimary,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // This badge depends only on source.isBuiltin and is independent of primary,
                    // so both badges can appear together.
                    if (source.isBuiltin) {
                        Spacer(Modifier.width(6.dp))
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(Color(0xFFEFE6DF))
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                        ) {
                            Text("内置", color = coffeePrimary, fontSize = 10.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                    // This badge reflects the primary parameter passed by the caller, not any
                    // field of source.
                    if (primary) {
                        Spacer(Modifier.width(4.dp))
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(coffeePrimary)
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                        ) {
                            Text("主用", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                Spacer(Modifier.height(4.dp))
                // The subtitle joins the display names of type and protocol with a middle dot,
                // then places the status indicator after an 8dp gap.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "${source.type.displayName} · ${source.protocol.displayName}",
                        color = textSecondary,
                        fontSize = 13.sp,
                    )
                    Spacer(Modifier.width(8.dp))
                    // testing takes precedence: while a test runs, the spinner replaces whatever
                    // result source.status still holds. When testing is false and the status is
                    // UNTESTED, no branch matches and nothing follows the subtitle.
                    when {
                        testing -> {
                            CircularProgressIndicator(
                                modifier = Modifier.size(10.dp),
                                color = coffeePrimary,
                                strokeWidth = 1.5.dp,
                            )
                            Spacer(Modifier.width(4.dp))
                            Text("测试中", color = coffeePrimary, fontSize = 11.sp)
                        }
                        source.status != SourceStatus.UNTESTED -> {
                            // OK maps to statusSuccess and UNSUPPORTED has its own muted colour.
                            // TIMEOUT, NETWORK_ERROR, FORMAT_ERROR and SERVER_ERROR all fall to
                            // statusError through else, and so would any constant added later.
                            val statusColor = when (source.status) {
                                SourceStatus.OK -> statusSuccess
                                SourceStatus.UNSUPPORTED -> Color(0xFF9E8E85)
                                else -> statusError
                            }
                            Box(
                                modifier = Modifier
                                    .size(6.dp)
                                    .clip(CircleShape)
                                    .background(statusColor),
                            )
                            Spacer(Modifier.width(4.dp))
                            // This when has no else, so as an expression it must cover every
                            // SourceStatus constant. A new constant will not compile until a label
                            // is added here.
                            val statusText = when (source.status) {
                                // The response time is appended only when it is positive. For
                                // example, 230 shows the label followed by " · 230ms", while 0
                                // shows the label alone.
                                SourceStatus.OK ->
                                    if (source.responseTimeMs > 0) "正常 · ${source.responseTimeMs}ms" else "正常"
                                SourceStatus.UNSUPPORTED -> "缺少解析实现"
                                SourceStatus.TIMEOUT -> "超时"
                                SourceStatus.NETWORK_ERROR -> "网络错误"
                                SourceStatus.FORMAT_ERROR -> "格式错误"
                                SourceStatus.SERVER_ERROR -> "异常"
                                SourceStatus.UNTESTED -> "未测试"
                            }
                            // The dot and the label use the same statusColor, so they always
                            // match.
                            Text(text = statusText, color = statusColor, fontSize = 11.sp)
                        }
                    }
                }
            }

            // The switch shows source.isEnabled and passes the requested value to onToggle without
            // storing it. It visually flips only after the caller supplies an updated source.
            Switch(
                checked = source.isEnabled,
                onCheckedChange = onToggle,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = coffeePrimary,
                    uncheckedThumbColor = Color.White,
                    uncheckedTrackColor = Color(0xFFD6CBC5),
                    uncheckedBorderColor = Color.Transparent,
                ),
            )
            Spacer(Modifier.width(4.dp))

            // This Box groups the button and the menu, so DropdownMenu anchors at the button's
            // position.
            Box {
                // The button only opens the menu. Closing happens through onDismissRequest or
                // through an item click.
                IconButton(onClick = { menuExpanded = true }, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.Default.MoreVert, contentDescription = "更多", tint = textSecondary, modifier = Modifier.size(20.dp))
                }
                DropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = { menuExpanded = false },
                ) {
                    // Set-primary appears only if all three hold: a callback is supplied, the card
                    // is not already primary, and the source is enabled. A disabled source
                    // therefore cannot be made primary from this menu.
                    if (onSetPrimary != null && !primary && source.isEnabled) {
                        DropdownMenuItem(
                            text = { Text("设为主用") },
                            onClick = { menuExpanded = false; onSetPrimary() },
                        )
                    }
                    // Test, edit and delete are always listed. Each item, like set-primary, clears
                    // menuExpanded before invoking its callback.
                    DropdownMenuItem(
                        text = { Text("测试") },
                        onClick = { menuExpanded = false; onTest() },
                    )
                    DropdownMenuItem(
                        text = { Text("编辑") },
                        onClick = { menuExpanded = false; onEdit() },
                    )
                    DropdownMenuItem(
                        text = { Text("删除") },
                        onClick = { menuExpanded = false; onDelete() },
                    )
                }
            }
        }
    }
}

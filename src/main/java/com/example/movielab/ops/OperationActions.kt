/*
 * Supplies the handler that carries out app-ops actions, publishing it to the content through
 * localOperationAction. It also owns two dialogs that some actions open: a QR code dialog and a QQ
 * group fallback dialog. The handler returns true when an action was carried out or its dialog
 * opened, and false otherwise. Callers in the notice bar and the announcement dialog use that
 * result to decide whether to mark an announcement read. Both dialogs are drawn after the content.
 * Helpers find the hosting Activity and copy text to the clipboard with a toast.
 */
package com.example.movielab.ops

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.nornevio.sdk.AppOpsAction
import com.example.movielab.ui.theme.textPrimary
import com.example.movielab.ui.theme.textSecondary
import com.example.movielab.ui.theme.warmCardBackground
import androidx.compose.foundation.layout.RowScope
import com.example.movielab.ui.theme.coffeePrimary

internal val joinQqGroupTitle: @Composable () -> Unit = { Text("加入 QQ 群", color = textPrimary) }

internal val copyLabel: @Composable RowScope.() -> Unit = { Text("复制", color = coffeePrimary) }

internal val actionCloseLabel: @Composable RowScope.() -> Unit = { Text("关闭", color = coffeePrimary) }

internal val copyGroupNumberLabel: @Composable RowScope.() -> Unit = { Text("复制群号", color = coffeePrimary) }

internal val groupDialogCloseLabel: @Composable RowScope.() -> Unit = { Text("关闭", color = coffeePrimary) }

// Handles an operation action; the default handles nothing.
val localOperationAction = staticCompositionLocalOf<(AppOpsAction) -> Boolean> { { false } }

@Composable
fun OperationActions(
    openInternal: (routeId: String) -> Boolean,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // The activity is null when the context chain contains no Activity. OpenUrl then returns
    // false, and JoinQqGroup falls to its fallback branch.
    val activity = remember(context) { context.findActivity() }
    var showQr by remember { mutableStateOf<AppOpsAction.ShowQr?>(null) }
    var qqGroupNumber by remember { mutableStateOf<String?>(null) }
    // A new handler is built when openInternal, activity or context changes. Action types not
    // listed below return false.
    val actionHandler = remember(openInternal, activity, context) {
        { action: AppOpsAction ->
            when (action) {
                is AppOpsAction.OpenUrl -> activity?.let { openHttps(it, action.url) } ?: false
                is AppOpsAction.CopyText -> context.copy(action.text)
                is AppOpsAction.OpenInternal -> openInternal(action.routeId)
                is AppOpsAction.ShowQr -> {
                    // ShowQr only stores the action for the dialog below, and it returns true
                    // before the user has seen the code.
                    showQr = action
                    true
                }
                is AppOpsAction.JoinQqGroup -> when (activity?.let(action::openOrCopy)) {
                    AppOpsAction.JoinQqGroup.Result.OPEN_REQUESTED -> {
                        Toast.makeText(
                            context,
                            "若未打开群资料卡，返回后可复制群号",
                            Toast.LENGTH_SHORT,
                        ).show()
                        // Even when opening was requested, the group-number dialog is also shown
                        // so the user can copy the number if QQ did not open.
                        qqGroupNumber = action.groupNumber
                        true
                    }
                    AppOpsAction.JoinQqGroup.Result.COPIED -> {
                        Toast.makeText(
                            context,
                            "群号已复制，请在 QQ 内搜索加入",
                            Toast.LENGTH_SHORT,
                        ).show()
                        true
                    }
                    else -> {
                        qqGroupNumber = action.groupNumber
                        false
                    }
                }
                else -> false
            }
        }
    }
    // Content is composed first, so the dialogs below are drawn over it.
    CompositionLocalProvider(localOperationAction provides actionHandler, content = content)

    // The copy button appears only when copyText is present. Copying does not close the dialog.
    showQr?.let { action ->
        AlertDialog(
            onDismissRequest = { showQr = null },
            title = { Text(action.title, color = textPrimary) },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    AsyncImage(
                        model = action.imageUrl,
                        contentDescription = "二维码",
                        modifier = Modifier.fillMaxWidth().heightIn(max = 200.dp),
                        contentScale = ContentScale.Fit,
                    )
                    Text(action.description, color = textPrimary)
                    action.hint?.let { Text(it, color = textSecondary) }
                }
            },
            confirmButton = { TextButton(onClick = { showQr = null }, content = actionCloseLabel) },
            dismissButton = action.copyText?.let { text ->
                @Composable { TextButton(onClick = { context.copy(text) }, content = copyLabel) }
            },
            containerColor = warmCardBackground,
        )
    }
    // The copy button closes this dialog only when the copy succeeded, so after a failure the
    // number stays visible.
    qqGroupNumber?.let { number ->
        AlertDialog(
            onDismissRequest = { qqGroupNumber = null },
            title = joinQqGroupTitle,
            text = {
                Text("若未打开群资料卡，请在 QQ 内搜索群号 $number。", color = textSecondary)
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (context.copy(number)) qqGroupNumber = null
                    },
                    content = copyGroupNumberLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { qqGroupNumber = null }, content = groupDialogCloseLabel)
            },
            containerColor = warmCardBackground,
        )
    }
}

// Walks the ContextWrapper chain until an Activity is found.
fun Context.findActivity(): Activity? =
    generateSequence(this) { current ->
        (current as? ContextWrapper)?.baseContext?.takeIf { it !== current }
    }
        .filterIsInstance<Activity>()
        .firstOrNull()

/**
 * Returns false without a toast when there is no clipboard service. A SecurityException while
 * setting the clip shows a toast and returns false. The clip label is always the same fixed text.
 */
private fun Context.copy(text: String): Boolean {
    val clipboard = getSystemService(ClipboardManager::class.java) ?: return false
    return try {
        clipboard.setPrimaryClip(ClipData.newPlainText("MovieLab", text))
        Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show()
        true
    } catch (_: SecurityException) {
        Toast.makeText(this, "无法访问剪贴板", Toast.LENGTH_SHORT).show()
        false
    }
}

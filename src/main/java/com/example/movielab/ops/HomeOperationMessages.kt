/*
 * Renders the home screen's operation messages: a notice-bar card for announcements and, in
 * HomeOperationDialogs, at most one modal at a time, which is either a claimed announcement dialog
 * or an optional update prompt. Both composables read the Operations object from localOperations
 * and the action handler from localOperationAction. Both render nothing when no Operations is
 * provided. Each announcement is checked again through matchingAnnouncement before it is shown or
 * acted on, so a revised or withdrawn one drops out. All closing paths go through dismissNotice or
 * dismissUpdate, which record the user's choice on the client and on Operations.
 */
package com.example.movielab.ops

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.nornevio.sdk.AppOpsAnnouncement
import com.nornevio.sdk.AppOpsUpdate
import com.nornevio.sdk.AppOpsUpdateCheck
import com.example.movielab.ui.theme.coffeePrimary
import com.example.movielab.ui.theme.textPrimary
import com.example.movielab.ui.theme.textSecondary
import com.example.movielab.ui.theme.warmCardBackground
import androidx.compose.foundation.layout.RowScope

/**
 * These labels are typed as RowScope content so they can be passed straight to TextButton's
 * content parameter.
 */
internal val laterLabel: @Composable RowScope.() -> Unit = { Text("稍后", color = textSecondary) }

internal val updateNowLabel: @Composable RowScope.() -> Unit = { Text("立即更新", color = coffeePrimary) }

internal val muteTodayLabel: @Composable RowScope.() -> Unit = { Text("今天不再提示", color = textSecondary) }

internal val promptCloseLabel: @Composable RowScope.() -> Unit = { Text("关闭", color = textSecondary) }

internal val muteForeverLabel: @Composable RowScope.() -> Unit = { Text("以后不再提示", color = textSecondary) }

internal val messageCloseLabel: @Composable RowScope.() -> Unit = { Text("关闭", color = textSecondary) }

@Composable
fun HomeNoticeBar() {
    // With no Operations provided, nothing is drawn at all, so the bar is absent until
    // MovieLabOperations supplies a client.
    val operations = localOperations.current ?: return
    val operationAction = localOperationAction.current
    // The returned value is used only as a remember key below, so any change to it forces the
    // announcement lookup to run again.
    val boundary = rememberOperationBoundary(operations) {
        operations.client.nextAnnouncementBoundaryMillis()
    }
    // Holds the announcement already reported as shown. While it still matches the client's active
    // copy, it stays pinned instead of being replaced by whichever candidate comes first in the
    // list.
    val shown = remember { mutableStateOf<AppOpsAnnouncement?>(null) }
    // Announcements closed by the user, keyed by id and content revision.
    val dismissed = remember { mutableStateOf<Set<Pair<String, Long>>>(emptySet()) }
    val snapshot = operations.snapshot
    // If the pinned announcement no longer matches, the lookup falls through to the first
    // NOTICE_BAR announcement whose (id, revision) is not in dismissed. Example: with dismissed =
    // {("a", 2)} and a list of [a rev 2, b rev 1], b is chosen, but a republished as rev 3 would
    // show again. Shown and dismissed are keys, so closing one announcement moves straight to the
    // next.
    val announcement = remember(operations, snapshot, boundary, shown.value, dismissed.value) {
        shown.value
            ?.let { matchingAnnouncement(operations, it) }
            ?: operations.client
                .getAnnouncements(null, AppOpsAnnouncement.DisplayMode.NOTICE_BAR)
                .firstOrNull { it.id to it.contentRevision !in dismissed.value }
    } ?: return

    // Keyed by id and revision, so a new revision of the same id runs this again. The announcement
    // is pinned only when markAnnouncementShown returns true; otherwise it is still drawn but not
    // pinned.
    LaunchedEffect(announcement.id, announcement.contentRevision) {
        if (operations.client.markAnnouncementShown(announcement)) {
            shown.value = announcement
        }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(warmCardBackground)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "${announcementLabel(announcement)} · ${announcement.title}",
            color = coffeePrimary,
            fontWeight = FontWeight.SemiBold,
        )
        // Content is capped at three lines with an ellipsis, and the bar offers no way to expand
        // it.
        Text(
            announcement.content,
            color = textSecondary,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        // The button row is laid out only when it would hold at least one button.
        if (announcement.action != null || announcement.isDismissible) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (announcement.isDismissible) {
                    // Closing does three things: it marks the announcement read, records its (id,
                    // revision) locally so it is skipped on the next recomposition whatever the
                    // client reports, and unpins it. The dismissed set lives in remember, so it is
                    // lost when this composable leaves composition.
                    TextButton(
                        onClick = {
                            operations.client.markAnnouncementRead(announcement)
                            dismissed.value = dismissed.value + (announcement.id to announcement.contentRevision)
                            shown.value = null
                        },
                        content = messageCloseLabel,
                    )
                }
                if (announcement.action != null) {
                    // The action is taken from the client's current matching copy rather than the
                    // captured one, so a revised or withdrawn announcement does nothing. The
                    // announcement is marked read only when the handler returns true, so a failed
                    // action leaves it on the bar.
                    TextButton({
                        val current = matchingAnnouncement(operations, announcement)
                        if (current?.action != null && operationAction(current.action)) {
                            operations.client.markAnnouncementRead(announcement)
                        }
                    }) { Text(announcement.buttonText ?: "查看", color = coffeePrimary) }
                }
            }
        }
    }
}

@Composable
fun HomeOperationDialogs() {
    val operations = localOperations.current ?: return
    val operationAction = localOperationAction.current
    val activity = LocalContext.current.findActivity()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Whether the lifecycle is at least RESUMED is read again from currentState on every event,
    // rather than worked out from the event type.
    val resumed = remember(lifecycle) {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    // The observer is removed when the lifecycle key changes or this composable leaves
    // composition, so observers do not pile up.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ ->
            resumed.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    val snapshot = operations.snapshot
    val boundary = rememberOperationBoundary(operations) {
        operations.client.nextAnnouncementBoundaryMillis()
    }
    // The update check runs again only when operations or the snapshot changes.
    val updateCheck = remember(operations, snapshot) {
        operations.client.checkUpdate()
    }
    // An update qualifies for this dialog only if it is actionable, is not a forced update (forced
    // updates go to the full-screen gate in MovieLabOperations), and is not the version last
    // dismissed. Example: with dismissedUpdate = 42, version 42 yields null, while a later 43 is
    // offered again.
    val currentUpdate = updateCheck.update?.takeIf {
        updateCheck.hasActionableUpdate() &&
            updateCheck.status != AppOpsUpdateCheck.Status.FORCE_UPDATE_REQUIRED &&
            operations.dismissedUpdate != it.latestVersionCode
    }
    val remoteNotice = remember { mutableStateOf<AppOpsAnnouncement?>(null) }
    // This flag latches to true after a successful claim and is never reset here, so this
    // composable claims at most one announcement dialog in its lifetime.
    val offeredRemoteNotice = remember { mutableStateOf(false) }

    // Claims at most one announcement dialog, and only while no update dialog is pending.
    LaunchedEffect(resumed.value, snapshot, boundary, currentUpdate) {
        // The effect runs again when resumed, snapshot, boundary or the pending update changes. If
        // the claim returns null, the flag stays false, so a later key change can try again.
        if (resumed.value &&
            currentUpdate == null &&
            !offeredRemoteNotice.value
        ) {
            remoteNotice.value = operations.client.claimAnnouncementDialog()
            offeredRemoteNotice.value = remoteNotice.value != null
        }
    }
    // Nothing is drawn while not resumed, but remoteNotice keeps its value, so a claimed dialog
    // reappears after resume.
    if (!resumed.value) return

    // The claimed announcement is checked again against the client. If it was revised or
    // withdrawn, notice becomes null and the update dialog may show in its place, even though
    // remoteNotice still holds the stale claim.
    val notice = remember(operations, snapshot, boundary, remoteNotice.value) {
        remoteNotice.value?.let { matchingAnnouncement(operations, it) }
    }
    // An announcement dialog takes precedence, so the update prompt waits until the notice is
    // dismissed.
    if (notice != null) {
        AlertDialog(
            containerColor = warmCardBackground,
            onDismissRequest = { dismissNotice(operations, notice, remoteNotice) },
            confirmButton = {
                TextButton({
                    val current = matchingAnnouncement(operations, notice)
                    // With no action, confirming simply dismisses the dialog. With an action, the
                    // dialog is dismissed only when the handler returns true, so a failed action
                    // keeps it open.
                    if (current?.action == null || operationAction(current.action)) {
                        dismissNotice(operations, notice, remoteNotice)
                    }
                }) { Text(notice.buttonText ?: "知道了", color = coffeePrimary) }
            },
            dismissButton = {
                TextButton(
                    onClick = { dismissNotice(operations, notice, remoteNotice) },
                    content = promptCloseLabel,
                )
            },
            title = {
                Text("${announcementLabel(notice)} · ${notice.title}", color = textPrimary)
            },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text(notice.content, color = textPrimary)
                    TextButton({
                        // Both suppress buttons first record the suppression on the client, then
                        // go through dismissNotice, which also marks the announcement read and
                        // clears the claim.
                        operations.client.suppressAnnouncementToday(notice)
                        dismissNotice(operations, notice, remoteNotice)
                    }, content = muteTodayLabel)
                    TextButton({
                        operations.client.suppressAnnouncementPermanently(notice)
                        dismissNotice(operations, notice, remoteNotice)
                    }, content = muteForeverLabel)
                }
            },
        )
    } else if (currentUpdate != null) {
        AlertDialog(
            containerColor = warmCardBackground,
            onDismissRequest = { dismissUpdate(updateCheck, operations, currentUpdate) },
            confirmButton = {
                TextButton({
                    // The dialog is dismissed only if the link actually opened. A null activity or
                    // a URL that openHttps rejects leaves it open; openHttps shows its own toast
                    // when starting the browser fails.
                    if (activity?.let { openHttps(it, currentUpdate.downloadUrl) } == true) {
                        dismissUpdate(updateCheck, operations, currentUpdate)
                    }
                }, content = updateNowLabel)
            },
            dismissButton = {
                TextButton({ dismissUpdate(updateCheck, operations, currentUpdate) }, content = laterLabel)
            },
            title = {
                val prefix = when (updateCheck.status) {
                    // The title prefix follows the check status, and every status other than these
                    // two falls back to the generic new-version text.
                    AppOpsUpdateCheck.Status.IMPORTANT_UPDATE -> "重要更新"
                    AppOpsUpdateCheck.Status.BELOW_MIN_SUPPORTED -> "当前版本低于最低支持版本"
                    else -> "发现新版本"
                }
                Text("$prefix · ${currentUpdate.latestVersionName}", color = textPrimary)
            },
            text = {
                Text(
                    currentUpdate.releaseNotes.ifBlank { "已有新版本可用。" },
                    color = textSecondary,
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                )
            },
        )
    }
}

/**
 * Returns the client's active copy only when both its revision and its display mode equal the
 * given one. It returns null for any change, including a switch between notice bar and dialog.
 */
private fun matchingAnnouncement(
    operations: Operations,
    announcement: AppOpsAnnouncement,
): AppOpsAnnouncement? =
    operations.client.getActiveAnnouncement(announcement.id)?.takeIf {
        it.contentRevision == announcement.contentRevision &&
            it.displayMode == announcement.displayMode
    }

/**
 * Unknown announcement types fall back to the generic label.
 */
private fun announcementLabel(announcement: AppOpsAnnouncement): String =
    when (announcement.type) {
        AppOpsAnnouncement.Type.MAINTENANCE -> "维护公告"
        AppOpsAnnouncement.Type.ACTIVITY -> "活动公告"
        else -> "公告"
    }

/**
 * Every announcement-dialog close path uses this function: it marks the announcement read, then
 * clears the holder passed in, which hides the dialog.
 */
internal fun dismissNotice(
    operations: Operations, announcement: AppOpsAnnouncement, state: MutableState<AppOpsAnnouncement?>,
) {
    operations.client.markAnnouncementRead(announcement)
    state.value = null
}

/**
 * Only the UPDATE_AVAILABLE status asks the client to skip the version. For other statuses, such
 * as IMPORTANT_UPDATE or BELOW_MIN_SUPPORTED, the prompt is suppressed only through
 * dismissedUpdate, which is the value the currentUpdate filter compares against.
 */
internal fun dismissUpdate(
    updateCheck: AppOpsUpdateCheck, operations: Operations, update: AppOpsUpdate,
) {
    if (updateCheck.status == AppOpsUpdateCheck.Status.UPDATE_AVAILABLE) {
        operations.client.skipNormalUpdate(update.latestVersionCode)
    }
    operations.dismissedUpdate = update.latestVersionCode
}

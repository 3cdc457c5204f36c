/*
 * Packages one dismissNotice call, with its operations, notice and announcement state, as a () ->
 * Unit callback object.
 */
package com.example.movielab.ops

import androidx.compose.runtime.MutableState
import com.nornevio.sdk.AppOpsAnnouncement

private class DismissNoticeAction(
    private val operations: Operations,
    private val currentNotice: AppOpsAnnouncement,
    private val announcement: MutableState<AppOpsAnnouncement?>,
) : () -> Unit {
    override fun invoke() = dismissNotice(operations, currentNotice, announcement)
}

/*
 * Binds an update check, operations and one update into a () -> Unit that calls dismissUpdate when
 * invoked.
 */
package com.example.movielab.ops

import com.nornevio.sdk.AppOpsUpdate
import com.nornevio.sdk.AppOpsUpdateCheck

private class DismissUpdateAction(
    private val updateCheck: AppOpsUpdateCheck,
    private val operations: Operations,
    private val update: AppOpsUpdate,
) : () -> Unit {
    override fun invoke() = dismissUpdate(updateCheck, operations, update)
}

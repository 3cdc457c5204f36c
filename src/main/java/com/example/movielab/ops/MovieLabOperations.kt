/*
 * Gates the app's content behind the app-ops client's startup update check. MovieLabOperations
 * waits for the client supplied by the application and wraps it in Operations. It keeps
 * Operations.snapshot in step with the client's listener callbacks and forwards activity start and
 * resume events to the client. Each composition derives an UpdateGate from whether the check is
 * pending and what status it returned. That gate shows one of three things: a spinner, the
 * full-screen RequiredUpdate, or the content with localOperations and a separate
 * ViewModelStoreOwner provided. openHttps is the shared link opener that the dialogs and the
 * action handler also use.
 */
package com.example.movielab.ops

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.nornevio.sdk.AppOpsClient
import com.nornevio.sdk.AppOpsUpdate
import com.nornevio.sdk.AppOpsUpdateCheck
import com.example.movielab.MainActivity
import com.example.movielab.MovieLabApp
import com.example.movielab.ui.theme.coffeePrimary
import com.example.movielab.ui.theme.textPrimary
import com.example.movielab.ui.theme.textSecondary
import com.example.movielab.ui.theme.warmWhite
import kotlinx.coroutines.withTimeoutOrNull
import androidx.compose.foundation.layout.RowScope

internal val updateButtonLabel: @Composable RowScope.() -> Unit = { Text("立即更新") }

/**
 * The null default means anything composed outside the OPEN branch sees no operations;
 * HomeNoticeBar and HomeOperationDialogs then draw nothing.
 */
val localOperations = staticCompositionLocalOf<Operations?> { null }

@Composable
fun MovieLabOperations(
    activity: MainActivity,
    content: @Composable () -> Unit,
) {
    val app = activity.application as MovieLabApp
    // This store is provided to the content as LocalViewModelStoreOwner, so the content's
    // ViewModels live in it and can be cleared together when a forced update is required.
    val businessStore = viewModel<BusinessNavigationStore>()
    var client by remember { mutableStateOf<AppOpsClient?>(null) }
    var initializing by remember { mutableStateOf(true) }
    // A new Operations is built only when client changes. Snapshot updates mutate this same
    // instance rather than replacing it.
    val operations = remember(client) { client?.let(::Operations) }

    // Wait a short while for the client; if it is slow, open the gate and keep waiting in the background.
    LaunchedEffect(app) {
        val deferred = app.operationsClient
        // Example: if the client is ready after one second, it is set here. If it is not ready
        // within 3200 ms, initializing becomes false while client stays null, so the gate opens
        // with null localOperations until the second await completes and Operations is created.
        client = withTimeoutOrNull(3200) { deferred.await() }
        initializing = false
        if (client == null) client = deferred.await()
    }

    // Keyed on operations, so the snapshot listener is registered once the client arrives. Before
    // that, the lifecycle observer is attached but does nothing because of the safe calls.
    DisposableEffect(activity, operations) {
        val registration = operations?.client?.addListener { snapshot ->
            operations.snapshot = snapshot
        }
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> operations?.client?.recordAppActive()
                Lifecycle.Event.ON_RESUME -> operations?.client?.refreshUpdatePolicyOnResume()
                else -> Unit
            }
        }
        activity.lifecycle.addObserver(observer)
        onDispose {
            activity.lifecycle.removeObserver(observer)
            // Re-keying on a new operations value closes the old listener registration together
            // with removing the old observer.
            registration?.close()
        }
    }

    // Keyed on the snapshot, so each new snapshot runs checkUpdate again. The result is null while
    // there is no client.
    val checkResult = operations?.let { remember(it, it.snapshot) { it.client.checkUpdate() } }
    // Pending is true during the initial wait, and afterwards whenever the client reports that its
    // startup update check has not finished.
    val pending = initializing || operations?.client?.isStartupUpdateCheckPending() == true
    val gate = updateGate(pending, checkResult?.status)

    LaunchedEffect(gate) {
        // Entering REQUIRED clears every business ViewModel, so no content state survives behind
        // the update screen.
        if (gate == UpdateGate.REQUIRED) businessStore.viewModelStore.clear()
    }
    // Swallow back presses while the app content is gated.
    BackHandler(enabled = gate != UpdateGate.OPEN) {}

    when (gate) {
        UpdateGate.CHECKING -> Box(Modifier.fillMaxSize().background(warmWhite), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = coffeePrimary)
        }
        // If the check reports a forced update but carries no update details, this state draws
        // nothing.
        UpdateGate.REQUIRED -> if (operations != null && checkResult?.update != null) {
            RequiredUpdate(activity, operations, checkResult.update)
        }
        UpdateGate.OPEN -> CompositionLocalProvider(
            localOperations provides operations,
            LocalViewModelStoreOwner provides businessStore,
            content = content,
        )
    }
}

/**
 * A forced status takes priority over pending. Example: pending with FORCE_UPDATE_REQUIRED gives
 * REQUIRED, pending with null status gives CHECKING, and not pending with any other status or null
 * gives OPEN.
 */
fun updateGate(pending: Boolean, status: AppOpsUpdateCheck.Status?): UpdateGate = when {
    status == AppOpsUpdateCheck.Status.FORCE_UPDATE_REQUIRED -> UpdateGate.REQUIRED
    pending -> UpdateGate.CHECKING
    else -> UpdateGate.OPEN
}

@Composable
private fun RequiredUpdate(activity: Activity, operations: Operations, update: AppOpsUpdate) {
    // While checking is true, the recheck button is disabled. Message holds the latest feedback
    // line, and a blank message is not drawn.
    var checking by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }

    Box(Modifier.fillMaxSize().background(warmWhite).safeDrawingPadding(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("MovieLab", color = coffeePrimary, style = MaterialTheme.typography.titleMedium)
            Text("请更新后继续使用", color = textPrimary, style = MaterialTheme.typography.headlineSmall)
            Text("最新版本 ${update.latestVersionName}", color = textSecondary)
            if (update.releaseNotes.isNotBlank()) Text(update.releaseNotes, color = textPrimary)
            // If openHttps returns false, an inline message is added under the buttons; a toast
            // from openHttps may also appear.
            Button(
                onClick = {
                    if (!openHttps(activity, update.downloadUrl)) {
                        message = "无法打开下载页，请检查网络或浏览器后重试。"
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = coffeePrimary),
                content = updateButtonLabel,
            )
            // A recheck asks the client to refresh. The result callback copies the client's
            // snapshot into Operations, resets checking and sets a message for each result. If
            // refresh returns false, checking is reset here right away with a try-again message.
            OutlinedButton(
                enabled = !checking,
                onClick = {
                    checking = true
                    val accepted = operations.client.refresh(true) { result ->
                        operations.snapshot = operations.client.snapshot
                        checking = false
                        message = when (result) {
                            AppOpsClient.Result.SUCCESS -> "当前安装版本仍需更新。"
                            AppOpsClient.Result.THROTTLED -> "请稍后重新检查。"
                            else -> "暂时无法检查更新，请检查网络后重试。"
                        }
                    }
                    if (!accepted) {
                        checking = false
                        message = "正在检查，请稍后重试。"
                    }
                },
            ) { Text(if (checking) "正在检查…" else "重新检查") }
            if (message.isNotBlank()) Text(message, color = textSecondary)
        }
    }
}

/**
 * Accepts only https URLs that have a non-empty host. Anything else, such as an http link or a
 * relative path, returns false without a toast. The function returns true once startActivity does
 * not throw. The two handled exceptions each show a toast and return false.
 */
fun openHttps(activity: Activity, url: String): Boolean {
    val uri = Uri.parse(url)
    if (!uri.scheme.equals("https", ignoreCase = true) || uri.host.isNullOrBlank()) return false
    val intent = Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
    return try {
        activity.startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(activity, "没有可打开链接的浏览器", Toast.LENGTH_SHORT).show()
        false
    } catch (_: SecurityException) {
        Toast.makeText(activity, "系统拒绝打开此链接", Toast.LENGTH_SHORT).show()
        false
    }
}

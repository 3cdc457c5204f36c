/*
 * Android Compose pieces that show promotional ads, fed by the `Operations` object and the action
 * runner taken from `localOperations` and `localOperationAction`. `rememberOperationBoundary`
 * gives callers a counter that changes at scheduled times, so they recompose then.
 * `loadCarouselBanner` goes through the ads in order, skipping any whose image failed, and hands
 * back a banner only once its image has loaded. `CarouselPromotion` and `AppRecommendation` draw
 * that banner or an app card. Both use `operationExposure` to call `reportImpression` and use
 * `clickPromotion` on tap. Those two helpers look up the active ad again by slot key and id before
 * recording anything.
 */
package com.example.movielab.ops

import android.view.ViewTreeObserver
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import com.nornevio.sdk.AppOpsAction
import com.nornevio.sdk.AppOpsAd
import com.example.movielab.ui.theme.cardOverlayBottom
import com.example.movielab.ui.theme.coffeePrimary
import com.example.movielab.ui.theme.warmCardBackground
import kotlinx.coroutines.delay

/**
 * Returns a counter that is bumped each time the boundary returned by [next] passes;
 * a boundary of 0 stops the wait.
 */
@Composable
fun rememberOperationBoundary(
    operations: Operations?,
    next: () -> Long,
): Int {
    // The counter lives across recompositions, and each change to it recomposes whoever reads the
    // returned value.
    var generation by remember { mutableIntStateOf(0) }
    val snapshot = operations?.snapshot
    // Keying on operations and snapshot cancels the wait loop and restarts it when either changes,
    // so `next()` is asked again with fresh data.
    LaunchedEffect(operations, snapshot) {
        while (true) {
            val nextBoundary = next()
            if (nextBoundary == 0L) break
            // The wait is measured against wall-clock time, and a boundary already past still
            // waits 1 ms. For example, a boundary 500 ms ago gives a 1 ms delay before the bump.
            delay((nextBoundary - System.currentTimeMillis()).coerceAtLeast(1L))
            // Raising the counter recomposes the caller, then the loop asks `next()` for the
            // following boundary.
            generation += 1
        }
    }
    return generation
}

/**
 * Loads the first ad whose image has not failed; returns the banner only once its image is loaded.
 */
@Composable
fun loadCarouselBanner(ads: List<AppOpsAd>): LoadedBanner? {
    // The blacklist is remembered under these id/URL pairs, so it empties whenever any ad or image
    // URL in the list changes.
    val keys = ads.map { it.id to it.imageUrl }
    var blacklist by remember(keys) { mutableStateOf(emptySet<String>()) }
    // Returns null for an empty list or when every ad's image has failed.
    val ad = ads.firstOrNull { it.id !in blacklist } ?: return null
    // Keying on id and URL gives each chosen ad its own request, painter and effect state, so
    // moving to the next ad starts a fresh load.
    return key(ad.id, ad.imageUrl) {
        val context = LocalContext.current
        val configuration = LocalConfiguration.current
        val density = LocalDensity.current
        // Width is the screen width minus 40 dp, in pixels. A 400 dp screen at density 2 gives 360
        // dp, which is 720 px. It is kept at least 1 px.
        val targetWidthPx = with(density) { (configuration.screenWidthDp - 40).dp.roundToPx() }
            .coerceAtLeast(1)
        val targetHeightPx = with(density) { 210.dp.roundToPx() }
        // Remembering the request keeps the same `ImageRequest` across recompositions, so the
        // painter does not restart the load.
        val request = remember(context, ad.imageUrl, targetWidthPx, targetHeightPx) {
            ImageRequest.Builder(context)
                .data(ad.imageUrl)
                .size(targetWidthPx, targetHeightPx)
                .build()
        }
        val painter = rememberAsyncImagePainter(
            model = request,
            contentScale = ContentScale.Crop,
        )
        val state = painter.state
        // On `Error` the id joins the blacklist. The recomposition that follows makes
        // `firstOrNull` pick the next ad, which gets a new key block.
        LaunchedEffect(state) {
            if (state is AsyncImagePainter.State.Error) {
                blacklist = blacklist + ad.id
            }
        }
        // Loading and empty states also yield null, so callers show nothing until the image is
        // ready.
        if (state is AsyncImagePainter.State.Success) {
            LoadedBanner(ad = ad, painter = painter)
        } else {
            null
        }
    }
}

@Composable
fun CarouselPromotion(banner: LoadedBanner, eligible: Boolean) {
    // Without operations in the composition, nothing is drawn.
    val operations = localOperations.current ?: return
    val executeAction = localOperationAction.current
    val modifier = Modifier
        .fillMaxSize()
        .clip(RoundedCornerShape(22.dp))
        .operationExposure(eligible) { operations.reportImpression(banner.ad) }
        .then(
            if (banner.ad.action != null) {
                // Taps are wired only when the ad carries an action; `clickPromotion` checks the
                // action again on the freshly fetched ad.
                Modifier.clickable { operations.clickPromotion(banner.ad, executeAction) }
            } else {
                Modifier
            },
        )
    Box(modifier = modifier) {
        Image(
            painter = banner.painter,
            contentDescription = "横幅推广",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // The badge appears only when the label equals exactly this literal.
        if (banner.ad.label == "广告") {
            PromotionBadge("广告", Modifier.align(Alignment.TopEnd).padding(8.dp))
        }
    }
}

@Composable
fun AppRecommendation(ad: AppOpsAd, eligible: Boolean, modifier: Modifier = Modifier) {
    val operations = localOperations.current ?: return
    val executeAction = localOperationAction.current
    // Both flags are keyed on the image URL, so a new image starts again with the icon layout and
    // the placeholder.
    var isTallImage by remember(ad.imageUrl) { mutableStateOf(false) }
    var imageLoaded by remember(ad.imageUrl) { mutableStateOf(false) }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(warmCardBackground)
            .operationExposure(eligible) { operations.reportImpression(ad) }
            .clickable { operations.clickPromotion(ad, executeAction) },
    ) {
        // The placeholder stays until `onSuccess`, and `onError` keeps it shown.
        if (!imageLoaded) {
            Icon(
                imageVector = Icons.Outlined.Apps,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 38.dp)
                    .size(39.dp),
                tint = coffeePrimary,
            )
        }
        // Layout and scaling read `isTallImage`, which is set only in `onSuccess`. The first load
        // uses the small 66 dp box, and the image switches to full-card crop afterwards. For
        // example, 600×800 gives a ratio of 0.75, below 0.85, so it is tall; 512×512 gives 1.0, so
        // it is not.
        AsyncImage(
            model = ad.imageUrl,
            contentDescription = null,
            modifier = if (isTallImage) {
                Modifier.fillMaxSize()
            } else {
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 28.dp)
                    .size(66.dp)
            },
            onSuccess = { state ->
                val drawable = state.result.drawable
                val width = drawable.intrinsicWidth
                val height = drawable.intrinsicHeight
                // Portrait images fill the whole card instead of showing as an icon.
                isTallImage = width > 0 && height > 0 && width.toFloat() / height < 0.85f
                imageLoaded = true
            },
            onError = {
                imageLoaded = false
            },
            contentScale = if (isTallImage) ContentScale.Crop else ContentScale.Fit,
        )
        // The badge is always shown, and the label only decides whether the literal prefix is
        // added.
        PromotionBadge(
            text = if (ad.label == "广告") "广告 · 应用" else "应用",
            modifier = Modifier.align(Alignment.TopEnd).padding(6.dp),
        )
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            androidx.compose.ui.graphics.Color.Transparent,
                            cardOverlayBottom,
                        ),
                    ),
                )
                .padding(horizontal = 8.dp, vertical = 8.dp),
        ) {
            // The app name is preferred, then the title, then an empty string.
            Text(
                text = ad.targetAppName ?: ad.title.orEmpty(),
                color = androidx.compose.ui.graphics.Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The description line is added only when a description exists.
            ad.description?.let {
                Text(
                    text = it,
                    color = androidx.compose.ui.graphics.Color(0xFFF0E4DC),
                    fontSize = 10.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
private fun PromotionBadge(text: String, modifier: Modifier) {
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(androidx.compose.ui.graphics.Color(0xB84A3B32))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = androidx.compose.ui.graphics.Color.White,
        fontSize = 10.sp,
        fontWeight = FontWeight.Medium,
    )
}

/**
 * The ad is looked up again by slot key and id, and the impression is recorded on that fetched
 * object. If the ad is no longer active, nothing is recorded.
 */
private fun Operations.reportImpression(advertisement: AppOpsAd) {
    val ad = client.getActiveAd(advertisement.slotKey, advertisement.id) ?: return
    client.recordAdImpression(ad)
}

/**
 * A click is recorded only when `executeAction` reports that it handled the action.
 */
private fun Operations.clickPromotion(
    advertisement: AppOpsAd,
    executeAction: (AppOpsAction) -> Boolean,
) {
    val ad = client.getActiveAd(advertisement.slotKey, advertisement.id) ?: return
    val action = ad.action ?: return
    if (executeAction(action)) client.recordAdClick(ad)
}

/**
 * Calls [onReport] once the element has stayed at least half visible in a focused window for 250 ms.
 */
@Composable
private fun Modifier.operationExposure(
    enabled: Boolean,
    onReport: () -> Unit,
): Modifier {
    val view = LocalView.current
    val windowFocused = remember(view) { mutableStateOf(view.hasWindowFocus()) }
    DisposableEffect(view) {
        val observer = view.viewTreeObserver
        val listener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
            windowFocused.value = hasFocus
        }
        observer.addOnWindowFocusChangeListener(listener)
        windowFocused.value = view.hasWindowFocus()
        onDispose {
            // A `ViewTreeObserver` that is no longer alive throws on removal, hence the check.
            if (observer.isAlive) observer.removeOnWindowFocusChangeListener(listener)
        }
    }
    val visible = remember { mutableStateOf(false) }
    // Exposure needs all three of `enabled`, window focus and visibility at once.
    val exposed = enabled && windowFocused.value && visible.value
    // The delayed call uses the newest `onReport` without restarting the effect when the lambda
    // changes.
    val currentOnReport = rememberUpdatedState(onReport)
    // The effect restarts whenever `exposed` flips. Dropping to false within 250 ms cancels the
    // pending report, and every later return to true that holds for 250 ms reports again.
    LaunchedEffect(exposed) {
        if (exposed) {
            delay(250)
            currentOnReport.value()
        }
    }
    return this.onGloballyPositioned { coordinates ->
        val bounds = coordinates.boundsInWindow()
        // The full size is compared with the bounds clipped to the window. For a 100×200 element
        // (area 20000) showing 100×90 (9000), 9000 is below 10000, so it is not visible. Zero-size
        // elements are never visible.
        val area = coordinates.size.width.toFloat() * coordinates.size.height.toFloat()
        visible.value = area > 0f && bounds.width * bounds.height >= area / 2f
    }
}

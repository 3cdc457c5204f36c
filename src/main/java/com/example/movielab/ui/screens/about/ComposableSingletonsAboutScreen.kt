/*
 * Holds the fixed text slots for the About screen's movieInfo, parser, filter and clearCache
 * dialogs as composable lambdas in vals of one object. Each lambda is built once, when the object
 * is first used, so every caller gets the same instance rather than a new lambda on each
 * recomposition. Confirm and dismiss labels take a RowScope receiver, which matches the content
 * slot of Material3 buttons. Titles and descriptions take no receiver and fit plain composable
 * slots.
 */
package com.example.movielab.ui.screens.about

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.example.movielab.ui.theme.coffeePrimary
import com.example.movielab.ui.theme.textSecondary

/** Shared, stateless composable content used by the dialogs of the About screen. */
internal object AboutScreenSingletons {
    /**
     * Passes no color, so the label takes the content color that the enclosing button supplies,
     * unlike the parser and filter confirm labels.
     */
    internal val movieInfoConfirmText: @Composable RowScope.() -> Unit = {
        Text("\u77e5\u9053\u4e86")
    }

    /**
     * This is the only title here drawn without FontWeight.Bold, so it keeps the weight of the
     * surrounding text style.
     */
    internal val movieInfoTitle: @Composable () -> Unit = {
        Text("\u5f71\u89c6\u8d44\u6599")
    }

    /**
     * This is a single Text with no maxLines or overflow setting, so a long string wraps onto as
     * many lines as the dialog body allows.
     */
    internal val movieInfoDescription: @Composable () -> Unit = {
        Text("\u5f53\u524d\u5c55\u793a\u8d44\u6599\u6765\u81ea\u8ba2\u9605\u4e2d\u7684\u6781\u901f\u8d44\u6e90\u3002\u64ad\u653e\u8d44\u6e90\u4ecd\u901a\u8fc7\u8de8\u6e90\u641c\u7d22\u9009\u62e9\uff1b\u8d44\u6599\u52a0\u8f7d\u5931\u8d25\u4f1a\u63d0\u793a\u9519\u8bef\uff0c\u7f13\u5b58\u6570\u636e\u4f1a\u660e\u786e\u6807\u8bc6\u3002")
    }

    /**
     * This has the same text and color as filterConfirmText, but it is a separate instance. Editing
     * one leaves the other unchanged.
     */
    internal val parserConfirmText: @Composable RowScope.() -> Unit = {
        Text("\u786e\u5b9a", color = coffeePrimary)
    }

    internal val parserTitle: @Composable () -> Unit = {
        Text("\u89e3\u6790\u63a5\u53e3\u7ba1\u7406", fontWeight = FontWeight.Bold)
    }

    internal val parserDescription: @Composable () -> Unit = {
        Text("\u5f53\u524d\u5df2\u5185\u7f6e\u6807\u51c6 PlayResolver \u89e3\u6790\u5668\uff0c\u652f\u6301 HTTP/HTTPS \u76f4\u63a5 MP4 \u64ad\u653e\u5730\u5740\u4e0e HLS (m3u8) \u6d41\u5a92\u4f53\u3002\u540e\u7eed\u7248\u672c\u53ef\u6269\u5c55\u81ea\u5b9a\u4e49\u4e91\u7aef\u89e3\u6790\u63a5\u53e3\u3002")
    }

    internal val filterConfirmText: @Composable RowScope.() -> Unit = {
        Text("\u786e\u5b9a", color = coffeePrimary)
    }

    internal val filterTitle: @Composable () -> Unit = {
        Text("\u8fc7\u6ee4\u89c4\u5219\u7ba1\u7406", fontWeight = FontWeight.Bold)
    }

    internal val filterDescription: @Composable () -> Unit = {
        Text("\u8fc7\u6ee4\u89c4\u5219\u5f15\u64ce\u5df2\u542f\u7528\uff1a\u652f\u6301\u81ea\u52a8\u8fc7\u6ee4\u5e26\u6709\u5e7f\u544a\u6807\u8bb0\u7684\u7247\u5934\u5206\u6bb5\uff0c\u4ee5\u53ca\u8fc7\u6ee4\u6807\u9898\u5305\u542b\u5e7f\u544a\u8425\u9500\u5173\u952e\u5b57\u7684\u5931\u6548\u5185\u5bb9\u3002")
    }

    internal val clearCacheConfirmText: @Composable RowScope.() -> Unit = {
        Text("\u6e05\u7406")
    }

    /**
     * This is the only label tinted textSecondary, which sets it apart from the clearCache confirm
     * label, which carries no color.
     */
    internal val clearCacheDismissText: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88", color = textSecondary)
    }

    internal val clearCacheTitle: @Composable () -> Unit = {
        Text("\u6e05\u7406\u7f13\u5b58", fontWeight = FontWeight.Bold)
    }
}

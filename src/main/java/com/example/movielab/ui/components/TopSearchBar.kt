/*
 * Draws a full-width, pill-shaped search bar whose whole surface fires onSearchClick. Inside, a
 * row holds a search icon, the given label text and a history button that fires onHistoryClick.
 * The caller must supply both callbacks, while text only changes the shown label and defaults to a
 * search prompt. The label is a plain Text, not an input field.
 */
package com.example.movielab.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.movielab.ui.theme.textPrimary
import com.example.movielab.ui.theme.textSecondary
import com.example.movielab.ui.theme.warmSearchBackground

@Composable
fun TopSearchBar(
    modifier: Modifier = Modifier,
    text: String = "搜索",
    onSearchClick: () -> Unit,
    onHistoryClick: () -> Unit
) {
    // Modifier order matters here. The first padding sits outside the 52dp pill, so the total
    // height is 8 + 52 + 8 = 68dp. clip comes before background so the fill is rounded, and before
    // clickable so the ripple stays inside the pill. The last padding insets the content 18dp from
    // the pill edges.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .height(52.dp)
            .clip(RoundedCornerShape(26.dp))
            .background(warmSearchBackground)
            .clickable(onClick = onSearchClick)
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Outlined.Search,
                contentDescription = "搜索",
                modifier = Modifier.size(24.dp),
                tint = textPrimary
            )

            Spacer(modifier = Modifier.width(12.dp))

            // weight(1f) takes all width left after the icon, spacer and button, which pushes the
            // history button to the end.
            Text(
                modifier = Modifier.weight(1f),
                text = text,
                color = textSecondary,
                fontSize = 16.sp
            )

            // The IconButton consumes its own taps, so tapping it fires onHistoryClick rather than
            // the bar's onSearchClick.
            IconButton(
                onClick = onHistoryClick,
                modifier = Modifier.size(36.dp),
                content = {
                    Icon(
                        imageVector = Icons.Outlined.History,
                        contentDescription = "历史",
                        tint = textPrimary
                    )
                }
            )
        }
    }
}

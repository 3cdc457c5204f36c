/*
 * Renders a movie poster card in Compose, with a rating badge in the top corner and a title
 * overlay along the bottom. Both catalog entry points convert their input into a Movie and pass it
 * to the Movie-based overload, which does all the drawing. The card is a Box whose children stack
 * in declaration order: first a placeholder, then the poster image, then the badge and the title
 * overlay. Styling depends on whether the rating is above zero and whether a poster URL and
 * subtitle are present.
 */
package com.example.movielab.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.movielab.ui.theme.cardOverlayBottom
import com.example.movielab.ui.theme.cardOverlayTop
import com.example.movielab.ui.theme.ratingBadgeBg
import com.example.movielab.ui.theme.ratingBadgeText

/**
 * 电影海报卡片
 * 标题和信息以叠加层显示在海报上
 * 评分角标根据数据来源动态变化
 */

@Composable
fun MoviePosterCard(
    title: com.example.movielab.data.catalog.CatalogTitle,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // A null catalog rating becomes 0.0, so the Movie overload treats it as unrated; countries are
    // joined with " / ", so ["A","B"] becomes "A / B".
    MoviePosterCard(
        movie = title.let { t ->
            com.example.movielab.data.model.Movie(
                id = t.id.key,
                title = t.title,
                poster = t.poster,
                rating = t.rating ?: 0.0,
                year = t.year,
                region = t.countries.joinToString(" / "),
                category = t.category
            )
        },
        modifier = modifier,
        ratingSource = title.ratingSource,
        onClick = onClick
    )
}

/** 网格卡片：整格宽、固定 160dp 高的海报卡片 */
@Composable
fun MovieCard(
    movie: com.example.movielab.data.catalog.CatalogTitle,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The full-width, 160dp-high size is chained after the caller's modifier, so a caller cannot
    // override these dimensions.
    MoviePosterCard(title = movie, modifier = modifier.fillMaxWidth().height(160.dp), onClick = onClick)
}

/** Movie 数据类版本 */
@Composable
fun MoviePosterCard(
    movie: com.example.movielab.data.model.Movie,
    modifier: Modifier = Modifier,
    ratingSource: String = "",
    onClick: () -> Unit
) {
    // The clip comes before the background and clickable, so both the fill and the click ripple
    // follow the 16dp rounded corners.
    Box(modifier = modifier.clip(RoundedCornerShape(16.dp)).background(Color(0xFFEDE5DF)).clickable { onClick() }) {
        // 占位底色 + 图标
        Box(modifier = Modifier.fillMaxSize().background(Color(0xFFEDE5DF)), contentAlignment = Alignment.Center) {
            // The placeholder is drawn first and fills the card, so it stays visible beneath the
            // poster until the image paints over it.
            Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Outlined.Movie, null, Modifier.size(28.dp), tint = Color(0xFFB5A8A0))
                Spacer(Modifier.height(4.dp)); Text("暂无海报", color = Color(0xFFB5A8A0), fontSize = 11.sp)
            }
        }
        // The image loads only for a non-blank poster URL; ContentScale.Crop fills the card and
        // cuts off overflow instead of letterboxing.
        if (movie.poster.isNotBlank()) AsyncImage(movie.poster, movie.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)

        // 评分角标 — 动态背景和文字内容
        Box(modifier = Modifier.align(Alignment.TopEnd).padding(6.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (movie.rating > 0) ratingBadgeBg else Color(0x994A3B32))
            .padding(horizontal = 6.dp, vertical = 2.dp)) {
            // A rating of zero or below, including a null catalog rating mapped to 0.0, gets the
            // fixed no-rating label and the muted colours.
            val ratingText = if (movie.rating > 0) {
                // 有来源时显示“来源 评分”；无来源时只显示评分数字。
                listOf(ratingSource, movie.ratingFormatted).filter { it.isNotBlank() }.joinToString(" ")
            } else "暂无评分"
            // The rated and unrated cases differ in text colour and font size, and both use the
            // same rating > 0 test as the badge background.
            Text(text = ratingText, color = if (movie.rating > 0) ratingBadgeText else Color(0xFFE5DDD6), fontSize = if (movie.rating > 0) 12.sp else 10.sp, fontWeight = FontWeight.Bold)
        }

        // 标题 — 叠加层（渐变底 + 白色文字）
        Box(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .background(brush = Brush.verticalGradient(listOf(cardOverlayTop, cardOverlayBottom.copy(alpha = 0.5f), cardOverlayBottom)))
                .padding(horizontal = 8.dp, vertical = 8.dp)
        ) {
            // The overlay's vertical gradient runs from cardOverlayTop, through cardOverlayBottom
            // at half alpha, to full cardOverlayBottom, keeping the white text readable over
            // bright posters.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // 主标题
                Text(text = movie.title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
                // 副标题 — 单行
                if (movie.subtitleInfo.isNotBlank()) {
                    // The subtitle row is omitted when blank, so the overlay shrinks to the title
                    // line alone.
                    Text(
                        text = movie.subtitleInfo,
                        color = Color(0xFFD6CBC5),
                        fontSize = 10.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
            }
        }
    }
}

/*
 * Shows a fixed-height horizontal pager of movie cards, optionally led by a promotion page built
 * from a loaded banner. While a banner is present, every page index is shifted by one, and that
 * shift is applied the same way to page keys and to movie lookup. Each movie card draws a
 * placeholder label, the poster, a darkening gradient and a text column in that order, and a tap
 * passes the movie to the click callback.
 */
package com.example.movielab.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.example.movielab.data.catalog.CatalogTitle
import com.example.movielab.ops.CarouselPromotion
import com.example.movielab.ops.LoadedBanner
import com.example.movielab.ui.theme.bannerOverlayBottom
import com.example.movielab.ui.theme.cardOverlayTop

@Composable
fun BannerCarousel(
    movies: List<CatalogTitle>,
    modifier: Modifier = Modifier,
    banner: LoadedBanner? = null,
    onMovieClick: (CatalogTitle) -> Unit
) {
    // With no movies and no banner the pager would have zero pages, so nothing is composed.
    if (movies.isEmpty() && banner == null) return

    // The promotion, when present, occupies page 0 and shifts the movies by one.
    val promotionOffset = if (banner != null) 1 else 0
    // The count is read through a lambda, so it follows changes to the list or the banner; for
    // example, five movies plus a banner give six pages, 0 to 5.
    val pagerState = rememberPagerState(pageCount = { movies.size + promotionOffset })
    // This is captured during composition, so the effect below sees whether the pager was resting
    // on page 0, with no drag or fling, when the promotion id changed.
    val promotionShouldBeFirst = pagerState.settledPage == 0 && !pagerState.isScrollInProgress
    // This reruns for each new promotion id and returns to page 0 only if the user had not left
    // the first page, so a new promotion is shown first without pulling anyone off a card they
    // scrolled to.
    LaunchedEffect(banner?.ad?.id) {
        if (banner != null && promotionShouldBeFirst) {
            pagerState.requestScrollToPage(0)
        }
    }

    HorizontalPager(
        state = pagerState,
        modifier = modifier
            .fillMaxWidth()
            .height(210.dp),
        contentPadding = PaddingValues(horizontal = 20.dp),
        pageSpacing = 12.dp,
        key = { index ->
            if (banner != null && index == 0) {
                "promotion:${banner.ad.id}"
            } else {
                // The position is part of the key because the same movie may appear twice, and
                // pager keys must be unique; with a banner, page 3 reads movies[2] and its key
                // ends in ":2".
                val movie = movies[index - promotionOffset]
                "movie:${movie.id.key}:${index - promotionOffset}"
            }
        }
    ) { page ->
        if (banner != null && page == 0) {
            // The second argument is true only while page 0 is the page the pager has settled on.
            CarouselPromotion(
                banner,
                pagerState.settledPage == page
            )
        } else {
            // Subtracting the offset undoes the shift: with a banner, page 1 is movies[0].
            val movie = movies[page - promotionOffset]
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(22.dp))
                    .background(Color(0xFFEDE5DF))
                    .clickable(onClick = { onMovieClick(movie) })
            ) {
                // It is drawn beneath the poster, so it shows only while the image is missing or
                // not yet loaded.
                Text(
                    text = "暂无海报",
                    color = Color(0xFFB5A8A0),
                    modifier = Modifier.align(Alignment.Center)
                )
                AsyncImage(
                    model = movie.poster,
                    contentDescription = movie.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
                // The gradient starts 60 pixels down and ends at the full overlay colour,
                // darkening the bottom of the card where the text column sits.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(
                                    cardOverlayTop,
                                    bannerOverlayBottom.copy(alpha = 0.6f),
                                    bannerOverlayBottom
                                ),
                                startY = 60f
                            )
                        )
                )
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(16.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color(0x55000000))
                            .padding(horizontal = 8.dp, vertical = 3.dp)
                    ) {
                        // When the genre list is empty, the category is shown instead.
                        Text(
                            text = movie.genres.firstOrNull() ?: movie.category,
                            color = Color(0xFFFAF7F5),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                    Text(
                        text = movie.title,
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 6.dp)
                    )
                    // A blank overview gets no row at all; otherwise it is cut to one line with an
                    // ellipsis.
                    if (movie.overview.isNotBlank()) {
                        Text(
                            text = movie.overview,
                            color = Color(0xFFDCD2CC),
                            fontSize = 12.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            modifier = Modifier.padding(top = 4.dp)
                        )
                    }
                }
            }
        }
    }
}

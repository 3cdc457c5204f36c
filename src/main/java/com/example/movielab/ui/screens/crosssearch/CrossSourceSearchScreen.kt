/*
 * Lets the user search one keyword across several sources and browse each source's results side by
 * side. Every piece of state comes from CrossSourceSearchViewModel flows, and user actions go back
 * through its methods (updateKeyword, startCrossSourceSearch, selectSource), so the ViewModel owns
 * the search state and this code only renders it. A launch effect first seeds the ViewModel with
 * initSearch from the navigation arguments. The body then switches among three states: a hint and
 * keyword history before the first submit, a message when no source is enabled, or a two-pane view
 * with the source list on the left and the selected source's results on the right. Tapping a
 * result hands the source id, movie id and title to the caller, and CrossSearchResultCard flags
 * results whose year differs from the target.
 */
package com.example.movielab.ui.screens.crosssearch

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Clear
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.movielab.MovieLabApp
import com.example.movielab.data.model.Movie
import com.example.movielab.ui.theme.coffeePrimary
import com.example.movielab.ui.theme.statusError
import com.example.movielab.ui.theme.textPrimary
import com.example.movielab.ui.theme.textSecondary
import com.example.movielab.ui.theme.warmBorder
import com.example.movielab.ui.theme.warmCardBackground
import com.example.movielab.ui.theme.warmSearchBackground
import com.example.movielab.ui.theme.warmWhite

/**
 * Renders the cross-source search page. title, year and category seed the ViewModel on entry.
 * onSelectMovieForPlay receives (source id, movie id, movie title) in that order when a result
 * card is tapped, and onNavigateBack is wired straight to the back arrow. viewModel defaults to
 * the instance from viewModel(), and a caller may pass its own.
 */
@Composable
fun CrossSourceSearchScreen(
    title: String,
    year: String = "",
    category: String = "",
    onNavigateBack: () -> Unit,
    onSelectMovieForPlay: (String, String, String) -> Unit,
    viewModel: CrossSourceSearchViewModel = viewModel(),
    modifier: Modifier = Modifier
) {
    // Each collectAsState subscribes to a ViewModel flow, and any emission recomposes this
    // function, so the layout below depends only on these values plus searchKeywords.
    val keyword by viewModel.keyword.collectAsState()
    val enabledSources by viewModel.enabledSources.collectAsState()
    val selectedSourceId by viewModel.selectedSourceId.collectAsState()
    val sourceResults by viewModel.sourceResults.collectAsState()
    // This flag separates "检索中" from "等待" on a source card that has no result yet. It also decides
    // whether a missing result in the right pane shows the spinner or the prompt text.
    val isGlobalSearchingNow by viewModel.isGlobalSearching.collectAsState()
    val searchProgress by viewModel.searchProgress.collectAsState()
    val hasSubmitted by viewModel.hasSubmitted.collectAsState()
    val targetYear by viewModel.targetYear.collectAsState()
    val targetCategory by viewModel.targetCategory.collectAsState()
    
    // remember keeps one Flow instance across recompositions. Without it, getSearchKeywordsFlow
    // would be called on every recomposition and collectAsState would restart collecting. With
    // initial = emptyList(), the history section stays hidden until the first emission arrives.
    val searchKeywords by remember { MovieLabApp.instance.userHistoryRepository.getSearchKeywordsFlow() }.collectAsState(initial = emptyList())
    
    val focusManager = LocalFocusManager.current
    // The requester is remembered so the same instance stays attached to the BasicTextField
    // through focusRequester. The launch effect below uses it to focus that field.
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Keyed on the three navigation arguments, the effect runs on first composition and again only
    // if one of them changes. Recompositions caused by state emissions therefore do not re-run
    // initSearch.
    LaunchedEffect(title, year, category) {
        // 初始化搜索 ViewModel
        viewModel.initSearch(title, year, category)
        // Reads the flow's current value, so whatever initSearch has just set is seen here. The
        // field gets focus and the keyboard only for a blank title on a screen that has not
        // submitted yet; a non-blank title or an earlier submit leaves focus alone.
        if (title.isBlank() && !viewModel.hasSubmitted.value) {
            focusRequester.requestFocus()
            // The controller from LocalSoftwareKeyboardController is nullable, so show is skipped
            // when no controller is available.
            keyboardController?.show()
        }
    }

    // statusBarsPadding keeps the search row below the status bar. The Column stacks the search
    // row, the optional target line, the optional progress row, the divider and one of three
    // content states.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(warmWhite)
            .statusBarsPadding()
    ) {
        // 顶部：返回 + 搜索输入框
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, top = 8.dp, end = 12.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = onNavigateBack,
                modifier = Modifier.size(44.dp)
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                    contentDescription = "返回",
                    tint = coffeePrimary,
                    modifier = Modifier.size(24.dp)
                )
            }

            Spacer(Modifier.width(4.dp))

            // 搜索输入框
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(52.dp)
                    .clip(RoundedCornerShape(26.dp))
                    .background(warmSearchBackground)
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Search,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = textSecondary
                    )
                    Spacer(Modifier.width(8.dp))
                    // The hint Text and the BasicTextField share this start-aligned Box, so the
                    // hint sits where the text would be. It is removed once keyword has any
                    // character, including a single space.
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                        if (keyword.isEmpty()) {
                            Text(
                                text = "输入影片名称搜索...",
                                color = textSecondary,
                                fontSize = 14.sp
                            )
                        }
                        // The search key and the search button both clear focus before searching,
                        // which also drops the keyboard. Each submit passes forceRefresh = true.
                        BasicTextField(
                            value = keyword,
                            onValueChange = { viewModel.updateKeyword(it) },
                            modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                            textStyle = TextStyle(
                                color = textPrimary,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold
                            ),
                            keyboardOptions = KeyboardOptions(
                                imeAction = ImeAction.Search
                            ),
                            keyboardActions = KeyboardActions(
                                onSearch = {
                                    focusManager.clearFocus()
                                    viewModel.startCrossSourceSearch(forceRefresh = true)
                                }
                            ),
                            singleLine = true,
                            cursorBrush = SolidColor(coffeePrimary)
                        )
                    }
                    // The clear button is composed only while there is text. Clearing goes through
                    // updateKeyword(""), so the field's value stays owned by the ViewModel rather
                    // than local state.
                    if (keyword.isNotEmpty()) {
                        IconButton(
                            onClick = { viewModel.updateKeyword("") },
                            modifier = Modifier.size(32.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.Clear,
                                contentDescription = "清除",
                                modifier = Modifier.size(16.dp),
                                tint = textSecondary
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.width(8.dp))

            // Does the same two steps as the keyboard's search action. Its 52.dp height matches
            // the search box so the row lines up.
            TextButton(
                onClick = {
                    focusManager.clearFocus()
                    viewModel.startCrossSourceSearch(forceRefresh = true)
                },
                modifier = Modifier.height(52.dp),
                contentPadding = PaddingValues(horizontal = 8.dp)
            ) {
                Text(
                    text = "搜索",
                    color = coffeePrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // Shown when either target value is non-blank. With year "2010" and a blank category the
        // template yields "目标：2010  · ...", and the empty category leaves two spaces.
        if (targetYear.isNotBlank() || targetCategory.isNotBlank()) {
            Text(
                text = "目标：$targetYear $targetCategory · 请核对结果年份和版本后选择",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = textSecondary,
                fontSize = 12.sp
            )
        }

        // The status row appears only after a submit. A blank searchProgress falls back to "就绪",
        // and the small spinner with its label shows only while the global search flag is set.
        if (hasSubmitted) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = searchProgress.ifBlank { "就绪" },
                    color = textSecondary,
                    fontSize = 12.sp
                )
                if (isGlobalSearchingNow) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(14.dp), color = coffeePrimary, strokeWidth = 2.dp)
                        Spacer(Modifier.width(6.dp))
                        Text("多源并发检索中...", color = coffeePrimary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }

        // 分隔线
        HorizontalDivider(thickness = 1.dp, color = warmBorder)

        // Before the first submit, the body is the hint plus saved keywords. History items are
        // keyed by the keyword string, and LazyColumn requires keys to be unique, so the history
        // flow must contain each keyword only once.
        if (!hasSubmitted) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                item { EmptyHintContent() }
                if (searchKeywords.isNotEmpty()) {
                    item { HistoryTitleContent() }
                    items(searchKeywords, key = { it }) { kw ->
                        KeywordItem(kw, viewModel, focusManager)
                    }
                }
            }
        } else if (enabledSources.isEmpty() && !isGlobalSearchingNow) {
            // Reached after a submit when no source is enabled and nothing is running. A non-blank
            // searchProgress takes priority over the fixed "暂无启用的站源", so the last message set by
            // the ViewModel is what shows.
            Text(
                text = searchProgress.ifBlank { "暂无启用的站源" },
                modifier = Modifier.padding(24.dp),
                color = textSecondary
            )
        } else {
            // 多源检索左右布局：左侧站源列表，右侧对应内容
            Row(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.Top
            ) {
                // 左侧站源标签列表
                LazyColumn(
                    modifier = Modifier
                        .weight(0.28f)
                        .fillMaxHeight()
                        .background(warmWhite)
                        .padding(horizontal = 6.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Source cards are keyed by id, which must be unique. Looking up the result by
                    // the same id gives null until that source has an entry, and null selects the
                    // "检索中" or "等待" label below. Tapping a card passes its id to selectSource.
                    items(enabledSources, key = { it.id }) { source ->
                        val isSelected = source.id == selectedSourceId
                        val result = sourceResults[source.id]
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { viewModel.selectSource(source.id) },
                            shape = RoundedCornerShape(10.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = if (isSelected) warmSearchBackground else warmCardBackground
                            ),
                            border = BorderStroke(
                                width = 1.dp,
                                color = if (isSelected) coffeePrimary else warmBorder
                            )
                        ) {
                            Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp)) {
                                Text(
                                    text = source.name,
                                    color = if (isSelected) textPrimary else textSecondary,
                                    fontSize = 12.sp,
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold,
                                    overflow = TextOverflow.Ellipsis,
                                    softWrap = false
                                )
                                // An error result shows "超时" when isTimeout is set and "错误"
                                // otherwise, whatever its count. A non-error result shows its
                                // count; for example, count 7 gives "7项".
                                if (result != null) {
                                    Text(
                                        text = if (result.isError) {
                                            if (result.isTimeout) "超时" else "错误"
                                        } else {
                                            "${result.count}项"
                                        },
                                        color = if (result.isError) statusError else coffeePrimary,
                                        fontSize = 9.sp
                                    )
                                } else {
                                    Text(
                                        text = if (isGlobalSearchingNow) "检索中" else "等待",
                                        color = if (isGlobalSearchingNow) coffeePrimary else textSecondary,
                                        fontSize = 10.sp
                                    )
                                }
                            }
                        }
                    }
                }

                // 右侧列表区：与左侧之间使用细边界分隔
                Box(modifier = Modifier.width(1.dp).fillMaxHeight().background(Color(0xFFEBE3DD)))

                // Both values are derived on each recomposition from the selected id. activeSource
                // is null when the id is null or not among enabledSources. activeResult is null
                // when the id is null or sourceResults has no entry for it. The header then falls
                // back to an empty name and "0 项".
                val activeSource = enabledSources.firstOrNull { it.id == selectedSourceId }
                val activeResult = selectedSourceId?.let { sourceResults[it] }

                Column(
                    modifier = Modifier
                        .weight(0.72f)
                        .fillMaxHeight()
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                ) {
                    // 顶部：站源名称与结果数量
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = activeSource?.name ?: "",
                            color = textPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = "${activeResult?.count ?: 0} 项",
                            color = textSecondary,
                            fontSize = 13.sp
                        )
                    }

                    Spacer(Modifier.height(4.dp))

                    // 检索中状态
                    if ((activeResult != null && activeResult.isSearching) || (activeResult == null && isGlobalSearchingNow)) {
                        // The spinner covers two cases: the selected source's own result is still
                        // marked searching, or it has no result yet while the global search runs.
                        // A missing result with no global search falls through to the prompt
                        // instead.
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                CircularProgressIndicator(modifier = Modifier.size(36.dp), color = coffeePrimary)
                                Spacer(Modifier.height(10.dp))
                                Text("正在检索 ${activeSource?.name ?: ""}...", color = textSecondary, fontSize = 12.sp)
                            }
                        }
                    } else {
                        // A null result here means no global search is running either, so the user
                        // is asked to pick a source or search again.
                        if (activeResult == null) {
                            Text("请选择站源或重新搜索", color = textSecondary)
                        } else {
                            // An error takes precedence over the list, so an errored result never
                            // shows its movies. A timeout message wins over errorMessage, and a
                            // null errorMessage falls back to "接口无响应". The retry button makes the
                            // same startCrossSourceSearch(forceRefresh = true) call as the search
                            // button and passes no source id.
                            if (activeResult.isError) {
                                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                    Column(
                                        modifier = Modifier.padding(16.dp),
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        Text(
                                            text = if (activeResult.isTimeout) "站源响应超时 (超过时限)" else "检索失败: ${activeResult.errorMessage ?: "接口无响应"}",
                                            color = statusError,
                                            fontSize = 13.sp
                                        )
                                        Spacer(Modifier.height(12.dp))
                                        Button(
                                            onClick = { viewModel.startCrossSourceSearch(forceRefresh = true) },
                                            shape = RoundedCornerShape(10.dp),
                                            colors = ButtonDefaults.buttonColors(containerColor = coffeePrimary)
                                        ) {
                                            Text("重新检索", color = Color.White, fontWeight = FontWeight.SemiBold)
                                        }
                                    }
                                }
                            } else if (activeResult.results.isEmpty()) {
                                // A non-error result with an empty list gets the not-found message
                                // rather than an empty LazyColumn.
                                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                    Text("未在该站源找到相关影片", color = textSecondary, fontSize = 13.sp)
                                }
                            } else {
                                // 结果列表
                                LazyColumn(
                                    modifier = Modifier.fillMaxSize(),
                                    contentPadding = PaddingValues(bottom = 30.dp),
                                    verticalArrangement = Arrangement.spacedBy(14.dp)
                                ) {
                                    // Rows are keyed by movie id, so ids must be unique within one
                                    // source's list. The card receives the source name as its
                                    // category text and the target year for its year check.
                                    items(activeResult.results, key = { it.id }) { movie ->
                                        CrossSearchResultCard(
                                            movie = movie,
                                            category = activeSource?.name ?: "",
                                            year = targetYear,
                                            onClick = {
                                                // 选择该站源下的影片进行播放
                                                if (activeSource != null) {
                                                    // Without a matching enabled source there is no
                                                    // source id to pass, so the tap does nothing. The
                                                    // arguments go in the order source id, movie id,
                                                    // title.
                                                    onSelectMovieForPlay(activeSource.id, movie.id, movie.title)
                                                }
                                            }
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * 交叉站源检索结果卡片：展示海报、标题、站源名称、年份与类型信息，
 * 目标年份不一致时给出提示。
 */
@Composable
private fun CrossSearchResultCard(
    movie: Movie,
    category: String,
    year: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The whole row is the tap target. clip comes before background and clickable so the fill and
    // ripple follow the 14.dp corners, and padding comes after clickable so the padded edge is
    // tappable too.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(warmCardBackground)
            .clickable { onClick() }
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 75 by 105 frame with Crop fills the frame whatever the poster's aspect ratio.
        // The background color shows wherever the image draws nothing, such as before it loads.
        AsyncImage(
            model = movie.poster,
            contentDescription = movie.title,
            modifier = Modifier
                .width(75.dp)
                .height(105.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFEBE3DD)),
            contentScale = ContentScale.Crop
        )

        Spacer(modifier = Modifier.width(12.dp))

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = movie.title,
                color = textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = category,
                color = coffeePrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(modifier = Modifier.height(6.dp))
            // A blank subtitleInfo is replaced by a prompt to check the version, so the line is
            // never empty.
            Text(
                text = movie.subtitleInfo.ifBlank { "年份和类型未提供，请核对版本" },
                color = textSecondary,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The warning needs a non-blank target year and compares exact strings. For target
            // "2010": movie.year "" shows "年份未知，请确认版本", "2011" shows "年份不同，请确认版本", and "2010"
            // shows nothing. Trailing spaces count, so "2010 " differs.
            if (!year.isBlank() && movie.year != year) {
                Text(
                    text = if (movie.year.isBlank()) "年份未知，请确认版本" else "年份不同，请确认版本",
                    color = statusError,
                    fontSize = 11.sp
                )
            }
        }
    }
}

// 搜索前的提示语
@Composable
private fun LazyItemScope.EmptyHintContent() {
    // Delegates to CrossSearchSingletons.CrossSourceSearchScreenKt.emptyHintText and passes this
    // LazyItemScope receiver through.
    CrossSearchSingletons.CrossSourceSearchScreenKt.emptyHintText(this)
}

// 搜索历史标题
@Composable
private fun LazyItemScope.HistoryTitleContent() {
    // Delegates to CrossSearchSingletons.CrossSourceSearchScreenKt.historyTitleText with the same
    // receiver, in the same way as the hint item.
    CrossSearchSingletons.CrossSourceSearchScreenKt.historyTitleText(this)
}

// 已保存的关键字：点击后用它重新搜索
@Composable
private fun KeywordItem(keyword: String, viewModel: CrossSourceSearchViewModel, focusManager: FocusManager) {
    // The click handler is whatever SearchSavedKeyword builds from the view model, the keyword and
    // the focus manager. clickable sits before padding, so the 8.dp vertical padding is part of
    // the tap area.
    Text(
        text = keyword,
        color = coffeePrimary,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = SearchSavedKeyword(viewModel, keyword, focusManager))
            .padding(vertical = 8.dp)
    )
}

/*
 * Searches every enabled source for one keyword at once, ranks each source's hits by title, year
 * and category, and publishes per-source results, the selected source and progress text as
 * StateFlows. Each search bumps a generation counter, cancels the previous job and launches one
 * coroutine. That coroutine either restores a cache entry younger than five minutes or calls
 * providers five at a time, with a 4.5 s limit per source and 10 s overall. Every write made after
 * a suspension is checked against the captured generation, so a stale job never overwrites newer
 * state. The three constructor lambdas supply sources, providers and keyword saving, and callers
 * can replace them.
 */
package com.example.movielab.ui.screens.crosssearch

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.movielab.MovieLabApp
import com.example.movielab.data.model.Movie
import com.example.movielab.data.model.SourceItem
import com.example.movielab.data.source.SourceProvider
import com.example.movielab.data.source.mock.MockSourceProvider
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 跨站源搜索 ViewModel：
 * 并发检索所有启用站源，按标题/年份/类别对结果排序，
 * 并在内存中缓存结果，5 分钟以内的相同搜索直接复用。
 */
class CrossSourceSearchViewModel(
    private val loadSources: suspend () -> List<SourceItem> = {
        MovieLabApp.instance.sourceManager.allSourcesFlow.first().filter { it.isEnabled }
    },
    private val providerForId: suspend (String) -> SourceProvider = { sourceId ->
        val provider = MovieLabApp.instance.sourceManager.getProviderById(sourceId)
        if (provider.sourceId != sourceId || provider is MockSourceProvider) {
            // This is thrown inside the per-source try below, so it becomes a failed Result for
            // that source only, carried as its errorMessage, while the other sources keep
            // searching.
            throw IllegalStateException("该站源尚无可用的独立搜索接口")
        }
        provider
    },
    private val saveKeyword: suspend (String) -> Unit = { query ->
        MovieLabApp.instance.userHistoryRepository.addSearchKeyword(query)
    }
) : ViewModel() {

    private val _keyword = MutableStateFlow("")
    val keyword: StateFlow<String> = _keyword.asStateFlow()

    private val _selectedSourceId = MutableStateFlow<String?>(null)
    val selectedSourceId: StateFlow<String?> = _selectedSourceId.asStateFlow()

    private val _sourceResults = MutableStateFlow<Map<String, SourceSearchResult>>(emptyMap())
    val sourceResults: StateFlow<Map<String, SourceSearchResult>> = _sourceResults.asStateFlow()

    private val _enabledSources = MutableStateFlow<List<SourceItem>>(emptyList())
    val enabledSources: StateFlow<List<SourceItem>> = _enabledSources.asStateFlow()

    private val _isGlobalSearching = MutableStateFlow(false)
    val isGlobalSearching: StateFlow<Boolean> = _isGlobalSearching.asStateFlow()

    private val _searchProgress = MutableStateFlow("")
    val searchProgress: StateFlow<String> = _searchProgress.asStateFlow()

    private val _hasSubmitted = MutableStateFlow(false)
    val hasSubmitted: StateFlow<Boolean> = _hasSubmitted.asStateFlow()

    // Together with an active searchJob, this lets a repeated submit of the same query be ignored.
    private var submittedKeyword = ""

    // Each job captures this value and drops its own writes once the two differ.
    private var searchGeneration = 0

    // mutableMapOf keeps insertion order, so trimming removes the earliest-inserted key first.
    private val searchCache = mutableMapOf<String, CrossSearchCacheEntry>()

    private val _targetYear = MutableStateFlow("")
    val targetYear: StateFlow<String> = _targetYear.asStateFlow()

    private val _targetCategory = MutableStateFlow("")
    val targetCategory: StateFlow<String> = _targetCategory.asStateFlow()

    // Only the first call per ViewModel seeds the keyword and ranking hints; later calls return at
    // once.
    fun initSearch(initialTitle: String, year: String = "", category: String = "") {
        if (hasInitialized) return
        hasInitialized = true
        
        _targetYear.value = year
        _targetCategory.value = category
        _keyword.value = initialTitle.trim()
        if (_keyword.value.isNotBlank()) {
            startCrossSourceSearch()
        }
    }

    fun updateKeyword(newKw: String) {
        if (_keyword.value == newKw) return
        _keyword.value = newKw
        // The generation is bumped before cancelling, so any result still in flight fails its
        // check. Year and category are cleared too, so later searches rank by title only.
        searchGeneration++
        searchJob?.cancel()
        submittedKeyword = ""
        _isGlobalSearching.value = false
        _hasSubmitted.value = false
        _sourceResults.value = emptyMap()
        _enabledSources.value = emptyList()
        _selectedSourceId.value = null
        _searchProgress.value = ""
        _targetYear.value = ""
        _targetCategory.value = ""
    }

    fun selectSource(sourceId: String) {
        _selectedSourceId.value = sourceId
    }

    /**
     * 对所有启用站源发起并发搜索；forceRefresh 为 true 时忽略缓存
     */
    fun startCrossSourceSearch(targetKeyword: String = _keyword.value, forceRefresh: Boolean = false) {
        val query = targetKeyword.trim()
        if (query.isBlank()) return

        // The same trimmed query is ignored while its job is still running, even with
        // forceRefresh.
        val isDuplicateActiveSubmission =
            query == submittedKeyword && searchJob?.isActive == true
        if (isDuplicateActiveSubmission) return

        // This is incremented before cancelling, so the cancelled job's finally block leaves
        // isGlobalSearching alone for this search.
        val generation = ++searchGeneration
        searchJob?.cancel()

        submittedKeyword = query
        _keyword.value = query
        _hasSubmitted.value = true
        _sourceResults.value = emptyMap()
        _enabledSources.value = emptyList()
        _selectedSourceId.value = null
        _isGlobalSearching.value = true
        _searchProgress.value = "正在读取启用站源"

        // The hints are captured here, so ranking and the cache key use the values of this
        // submission.
        val year = _targetYear.value
        val category = _targetCategory.value

        searchJob = viewModelScope.launch {
            try {
                val rawEnabledSources = loadSources()
                // loadSources suspends, so a newer search may own the state by now.
                if (generation != searchGeneration) return@launch

                // The list is filtered again because an injected loadSources need not filter. An
                // empty list stops here, and the finally block still clears the searching flag.
                val enabledSources = rawEnabledSources.filter { it.isEnabled }
                _enabledSources.value = enabledSources
                if (enabledSources.isEmpty()) {
                    _searchProgress.value = "暂无启用的站源，请前往站源管理启用"
                    return@launch
                }

                // For example, query "Up", year "2009", no category and sources s1 (baseUrl u1)
                // and s2 (u2) give "Up|2009||s1u1, s2u2". Adding, removing or re-pointing a source
                // misses the cache.
                val cacheKey = listOf(
                    query,
                    year,
                    category,
                    enabledSources.joinToString { "${it.id}${it.baseUrl}" }
                ).joinToString(separator = "|")
                val cachedEntry = searchCache[cacheKey]
                // A fresh search runs when refresh is forced, nothing is cached, or the entry is
                // 300 000 ms old or older.
                if (
                    forceRefresh ||
                    cachedEntry == null ||
                    System.currentTimeMillis() - cachedEntry.timestamp >= 300_000L
                ) {
                    // All sources start as searching, so the pass after the loop can find those
                    // the overall timeout cut off.
                    _sourceResults.value = enabledSources.associate {
                        it.id to SourceSearchResult(it, isSearching = true)
                    }
                    _selectedSourceId.value = enabledSources.first().id

                    var completedSourceCount = 0
                    // The 4.5 s per-source timer starts only after a permit is taken. With 12 slow
                    // sources, batches start near 0, 4.5 and 9 s, so the 10 s limit cancels the
                    // last batch, and those sources are then marked as timed out.
                    val sourceRequestLimiter = Semaphore(5)
                    withTimeoutOrNull(10_000L) {
                        coroutineScope {
                            enabledSources.map { source ->
                                async {
                                    sourceRequestLimiter.withPermit {
                                        val outcome = try {
                                            // A null outcome means this source hit its own limit.
                                            // Any thrown error, including one from providerForId,
                                            // becomes a failed Result.
                                            withTimeoutOrNull(4_500L) {
                                                val provider = providerForId(source.id)
                                                provider.search(query, 1)
                                            }
                                        } catch (error: CancellationException) {
                                            // Cancellation is rethrown so a newer search or the
                                            // overall timeout can stop this coroutine instead of
                                            // it being recorded as a failure.
                                            throw error
                                        } catch (error: Exception) {
                                            Result.failure(error)
                                        }

                                        // A stale job skips every write here, including the
                                        // progress counter.
                                        if (generation != searchGeneration) return@withPermit

                                        // Timeouts and failures yield an empty list, and duplicate
                                        // ids keep their first occurrence.
                                        val receivedResult = outcome?.getOrNull()?.items.orEmpty()
                                            .distinctBy { it.id }

                                        // Descending booleans put true first, and sortedWith is
                                        // stable, so ties keep provider order. For query "up", "
                                        // Up " sorts before "Up 2", then year and category break
                                        // ties.
                                        val sortedResult = receivedResult.sortedWith(
                                            compareByDescending<Movie> { it.title.trim().equals(query, ignoreCase = true) }
                                                .thenByDescending { year.isNotBlank() && it.year == year }
                                                .thenByDescending {
                                                    matchesCategory(it.category, category)
                                                }
                                        )

                                        // isTimeout marks only the per-source limit, and a success
                                        // has isError false and a null message.
                                        val newResult = SourceSearchResult(
                                            source = source,
                                            isError = outcome == null || outcome.isFailure,
                                            isTimeout = outcome == null,
                                            errorMessage = if (outcome == null) {
                                                "请求超时"
                                            } else {
                                                outcome.exceptionOrNull()?.message
                                            },
                                            results = sortedResult
                                        )

                                        // update rewrites the map atomically, so sources finishing
                                        // together keep each other's entries.
                                        _sourceResults.update { results ->
                                            results.toMutableMap().apply { put(source.id, newResult) }
                                        }

                                        val currentSelection = _selectedSourceId.value
                                        val currentRecord = _sourceResults.value[currentSelection]
                                        // The first source with hits takes over a selection that
                                        // has no record or a zero count. A selection that already
                                        // has hits stays.
                                        if ((currentRecord?.count ?: 0) == 0 && sortedResult.isNotEmpty()) {
                                            _selectedSourceId.value = source.id
                                        }

                                        // This counts every finished source, including failed and
                                        // timed-out ones.
                                        completedSourceCount += 1
                                        _searchProgress.value =
                                            "已完成 $completedSourceCount/${enabledSources.size} 个站源"
                                    }
                                }
                            }.awaitAll()
                        }
                    }
                    // After 10 s, withTimeoutOrNull has cancelled any unfinished sources and
                    // returns null.
                    if (generation != searchGeneration) return@launch

                    // 整体超时后仍在搜索的站源标记为超时
                    _sourceResults.update { results ->
                        results.mapValues { (_, result) ->
                            if (result.isSearching) {
                                result.copy(
                                    isSearching = false,
                                    isError = true,
                                    isTimeout = true,
                                    errorMessage = "超过整体搜索时限"
                                )
                            } else {
                                result
                            }
                        }
                    }

                    _searchProgress.value =
                        if (_sourceResults.value.values.any { it.count > 0 }) {
                            "搜索完成（${enabledSources.size} 个站源）"
                        } else {
                            "搜索完成，未找到可用结果（失败站源可重试）"
                        }

                    // Failed and timed-out entries are cached as well, so a cache hit shows them
                    // again until forceRefresh is used.
                    searchCache[cacheKey] = CrossSearchCacheEntry(
                        timestamp = System.currentTimeMillis(),
                        results = _sourceResults.value
                    )
                    // An overwritten key keeps its old position, so eviction follows first
                    // insertion.
                    while (searchCache.size > 20) {
                        searchCache.remove(searchCache.keys.first())
                    }
                    // Cache hits do not record the keyword.
                    saveKeyword(query)
                } else {
                    _sourceResults.value = cachedEntry.results
                    // The map follows enabled-source order, so this picks the first source in that
                    // order with hits.
                    val bestSource = cachedEntry.results.values.firstOrNull { it.count > 0 }
                    _selectedSourceId.value = bestSource?.source?.id ?: enabledSources.first().id
                    _searchProgress.value = "已恢复缓存结果"
                }
            } catch (error: CancellationException) {
                // Cancellation from a newer search or from the scope ending propagates rather than
                // being shown as a failure.
                throw error
            } catch (error: Exception) {
                // This handles errors outside the per-source try, such as from loadSources or
                // saveKeyword. If sources never loaded, the map is empty and only the progress
                // text changes.
                if (generation == searchGeneration) {
                    _sourceResults.update { results ->
                        results.mapValues { (_, result) ->
                            result.copy(
                                isSearching = false,
                                isError = true,
                                errorMessage = "搜索中断，请重试"
                            )
                        }
                    }
                    _searchProgress.value = error.message ?: "搜索失败，请重试"
                }
            } finally {
                // Only the current search may clear the flag, so an older cancelled job cannot
                // hide its replacement's indicator.
                if (generation == searchGeneration) {
                    _isGlobalSearching.value = false
                }
            }
        }
    }

    // This is cancelled by a new search or a keyword edit, and it is checked by the
    // duplicate-submit rule.
    private var searchJob: Job? = null
    private var hasInitialized = false

    // This is the last ranking key. For example, target "电视剧" matches "国产剧" through "剧", and "电影"
    // matches anything ending in "片". Any other target, blank included, matches nothing.
    private fun matchesCategory(actualCategory: String, expectedCategory: String): Boolean {
        return when (expectedCategory) {
            "电影", "动画电影" -> actualCategory.contains("电影") || actualCategory.endsWith("片")
            "综艺" -> actualCategory.contains("综艺")
            "电视剧", "连续动画" -> actualCategory.contains("剧") || actualCategory.contains("连续")
            else -> false
        }
    }
}

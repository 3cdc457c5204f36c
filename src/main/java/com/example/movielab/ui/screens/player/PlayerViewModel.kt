/*
 * Runs a movie player screen: it loads a movie's detail, picks a play line and episode, resolves
 * the chosen URL and hands it to PlayerManager at a saved resume position. Selection and loading
 * state go out to the UI through read-only StateFlows backed by private mutable ones. initAndPlay
 * must come first, because the progress callback saves nothing while the movie id is blank.
 * selectLine, selectEpisode and retry all end in playResolvedMedia. That method shares one
 * resolveJob, so the newest request is the one that plays.
 */
package com.example.movielab.ui.screens.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.movielab.MovieLabApp
import com.example.movielab.data.model.Episode
import com.example.movielab.data.model.MovieDetail
import com.example.movielab.data.player.PlayerManager
import com.example.movielab.data.player.PlayerState
import com.example.movielab.data.source.StandardPlayResolver
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 播放控制核心视图模型：负责加载影片详情、保存播放进度并下达播放指令。
 */
class PlayerViewModel(application: Application) : AndroidViewModel(application) {
    private val userHistoryRepository = MovieLabApp.instance.userHistoryRepository
    private val movieRepository = MovieLabApp.instance.movieRepository

    /**
     * Stays blank until initAndPlay sets it. The progress callback checks it before writing any
     * history.
     */
    private var currentMovieId: String = ""
    private var currentTitle: String = ""
    private var currentSourceId: String = ""
    /**
     * Holds the pending resolve coroutine so the next playResolvedMedia call can cancel it.
     */
    private var resolveJob: Job? = null

    private val _detail = MutableStateFlow<MovieDetail?>(null)
    val detail: StateFlow<MovieDetail?> = _detail.asStateFlow()

    private val _selectedLineIndex = MutableStateFlow(0)
    val selectedLineIndex: StateFlow<Int> = _selectedLineIndex.asStateFlow()

    private val _selectedEpisodeIndex = MutableStateFlow(0)
    val selectedEpisodeIndex: StateFlow<Int> = _selectedEpisodeIndex.asStateFlow()

    private val _currentPlayUrl = MutableStateFlow("")
    val currentPlayUrl: StateFlow<String> = _currentPlayUrl.asStateFlow()

    /**
     * Starts true so the UI shows loading before initAndPlay launches the detail fetch.
     */
    private val _isLoadingDetail = MutableStateFlow(true)
    val isLoadingDetail: StateFlow<Boolean> = _isLoadingDetail.asStateFlow()

    // 延迟创建播放器，进度回调时保存播放记录
    val playerManager: PlayerManager by lazy {
        // Each progress callback launches its own save coroutine. That coroutine reads the
        // selection and detail as they stand when it runs. Poster and source name become empty
        // strings until the detail has loaded.
        PlayerManager(application) { pos, dur ->
            if (currentMovieId.isNotBlank()) {
                viewModelScope.launch {
                    // With a direct URL and no detail loaded yet, no episode is selected, so a
                    // fixed label is saved as the name.
                    val episodeName = currentEpisode?.name ?: "正片"
                    userHistoryRepository.savePlaybackProgress(
                        movieId = currentMovieId,
                        title = currentTitle,
                        poster = _detail.value?.movie?.poster ?: "",
                        episodeId = currentEpisode?.id ?: "",
                        episodeName = episodeName,
                        playUrl = _currentPlayUrl.value,
                        currentPositionMs = pos,
                        totalDurationMs = dur,
                        sourceId = currentSourceId,
                        sourceName = _detail.value?.playSources?.getOrNull(_selectedLineIndex.value)?.name ?: ""
                    )
                }
            }
        }
    }

    /**
     * Reading this getter touches the lazy playerManager and so creates the player.
     */
    val playerState: StateFlow<PlayerState> get() = playerManager.playerState

    // 当前选中的播放集信息
    val currentEpisode: Episode? get() = _detail.value?.playSources
        ?.getOrNull(_selectedLineIndex.value)
        ?.episodes?.getOrNull(_selectedEpisodeIndex.value)

    /**
     * 初始化影片视频、本地播放进度与智能探测匹配的播放线路
     */
    fun initAndPlay(movieId: String, movieTitle: String, sourceId: String = "", directPlayUrl: String = "", directEpisodeName: String = "") {
        // These are set before any playback starts, so progress saved for this session goes to
        // this movie and source.
        currentMovieId = movieId
        currentTitle = movieTitle
        currentSourceId = sourceId

        // 优先直接利用跳转参数秒开视频体（零等待）
        if (directPlayUrl.isNotBlank()) {
            // A direct URL starts playing at once. The detail fetch below then only adjusts the
            // line and episode selection.
            _currentPlayUrl.value = directPlayUrl
            playResolvedMedia(directPlayUrl, directEpisodeName)
        }

        viewModelScope.launch {
            _isLoadingDetail.value = true
            val result = movieRepository.getMovieDetail(movieId, sourceId = sourceId)
            _isLoadingDetail.value = false

            result.onSuccess { loadedDetail ->
                _detail.value = loadedDetail

                val sources = loadedDetail.playSources
                if (sources.isNotEmpty()) {
                    // =================================================
                    // 【核心自适应列表匹配逻辑】自动搜索真实直链点位
                    // =================================================
                    val targetIndex = sources.indexOfFirst { line ->
                        line.episodes.any { ep ->
                            val url = ep.playUrl.lowercase()
                            url.contains(".m3u8") || url.contains(".mp4")
                        }
                    }.let { if (it >= 0) it else 0 }

                    _selectedLineIndex.value = targetIndex
                    // 直接链接播放时，选中该链接所在的线路与选集
                    val playingLine = sources.indexOfFirst { line -> line.episodes.any { it.playUrl == directPlayUrl } }
                    // When the direct URL is found in a line, that line and the first episode with
                    // the exact URL replace the heuristic choice. Blank direct URLs are excluded
                    // here, so an episode with an empty URL cannot match.
                    if (directPlayUrl.isNotBlank() && playingLine >= 0) {
                        _selectedLineIndex.value = playingLine
                        _selectedEpisodeIndex.value = sources[playingLine].episodes.indexOfFirst { it.playUrl == directPlayUrl }
                    }

                    // 如果没有通过直接链接播放，则智能切入该线路的第一集
                    if (directPlayUrl.isBlank()) {
                        // Only without a direct URL does the first episode of the chosen line get
                        // played. An empty line puts an error on the player.
                        val firstEpisode = sources[targetIndex].episodes.firstOrNull()
                        if (firstEpisode != null) {
                            _selectedEpisodeIndex.value = 0
                            _currentPlayUrl.value = firstEpisode.playUrl
                            playResolvedMedia(firstEpisode.playUrl, firstEpisode.name)
                        } else {
                            playerManager.setError("当前线路暂无可播剧集")
                        }
                    }
                } else {
                    // If a direct URL is already playing, missing lines or a failed fetch leave
                    // the player as it is.
                    if (directPlayUrl.isBlank()) {
                        playerManager.setError("该资源站未提供有效播放线路")
                    }
                }
            }.onFailure { err ->
                if (directPlayUrl.isBlank()) {
                    playerManager.setError("加载影片详情失败: ${err.message}")
                }
            }
        }
    }

    /**
     * 用户手动切换播放线路
     */
    fun selectLine(lineIndex: Int) {
        // Picking the current line again does nothing, so playback is not restarted. An index
        // beyond the list finds no episode and sets an error.
        if (_selectedLineIndex.value == lineIndex) return
        _selectedLineIndex.value = lineIndex
        _selectedEpisodeIndex.value = 0 // 切换线路重置选集为第一集

        val firstEpisode = _detail.value?.playSources?.getOrNull(lineIndex)?.episodes?.firstOrNull()
        if (firstEpisode != null) {
            _currentPlayUrl.value = firstEpisode.playUrl
            playResolvedMedia(firstEpisode.playUrl, firstEpisode.name)
        } else {
            playerManager.setError("该线路暂无剧集")
        }
    }

    /**
     * 用户手动切换播放集
     */
    fun selectEpisode(episodeIndex: Int) {
        // Picking the current episode again does nothing.
        if (_selectedEpisodeIndex.value == episodeIndex) return
        _selectedEpisodeIndex.value = episodeIndex
        
        // The episode is looked up within the line selected now.
        val episode = _detail.value?.playSources?.getOrNull(_selectedLineIndex.value)?.episodes?.getOrNull(episodeIndex)
        if (episode != null) {
            _currentPlayUrl.value = episode.playUrl
            playResolvedMedia(episode.playUrl, episode.name)
        }
    }

    /**
     * 协程解析播放链接并托管给播放器引擎启动
     */
    private fun playResolvedMedia(url: String, episodeName: String?) {
        // A newer call cancels a resolve still pending, so only the latest selection starts.
        resolveJob?.cancel()
        // The job runs in viewModelScope, so it is also cancelled when the view model is cleared.
        resolveJob = viewModelScope.launch {
            val resolverChain = StandardPlayResolver()
            val resolveResult = resolverChain.resolve(url)

            resolveResult.onFailure { err ->
                playerManager.setError(err.message ?: "无法解析播放地址")
            }.onSuccess { playableRoute ->
                // 查询本地进度以支持断点续播
                val progress = userHistoryRepository.getPlaybackProgress(currentMovieId)
                // Progress is looked up by movie id only, so a matching episode name is also
                // required. Example: a saved 65000 ms on the same episode resumes at 65000. A
                // saved 4000 ms, or a different episode, starts at 0.
                val startPosition = if (progress != null && progress.episodeName == episodeName && progress.currentPositionMs > 5000L) {
                    progress.currentPositionMs
                } else {
                    0L
                }
                playerManager.playUrl(playableRoute, startPosition)
            }
        }
    }

    /**
     * These controls pass straight through to PlayerManager.
     */
    fun togglePlayPause() = playerManager.togglePlayPause()
    fun seekTo(positionMs: Long) = playerManager.seekTo(positionMs)
    fun seekForward() = playerManager.seekForward()
    fun seekRewind() = playerManager.seekRewind()
    fun setSpeed(speed: Float) = playerManager.setSpeed(speed)

    fun retry() {
        // Retrying re-resolves the last URL, which also reads the saved resume position again.
        // When no URL was ever set, the player's own retry is used instead.
        val lastUrl = _currentPlayUrl.value
        val lastEpisodeName = currentEpisode?.name ?: ""
        if (lastUrl.isNotBlank()) {
            playResolvedMedia(lastUrl, lastEpisodeName)
        } else {
            playerManager.retry()
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Because playerManager is lazy, this call creates the player if it was never used, and
        // then releases it.
        playerManager.release()
    }
}

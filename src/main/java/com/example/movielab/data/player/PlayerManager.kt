/*
 * Wraps one ExoPlayer and publishes its behaviour as a PlayerState StateFlow. The listener updates
 * that state on play/pause changes, playback-state changes and errors. While the player is
 * playing, a coroutine polls the position every second and forwards it to onProgressUpdate. A
 * separate coroutine sets isBufferingTimeout after 10s if the player is still buffering with no
 * error. playUrl starts playback, the other methods control it, and release tears it down. Both
 * coroutines run on Dispatchers.Main, so player access stays on the main thread.
 */
package com.example.movielab.data.player

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * ExoPlayer 管理器
 *
 * 封装 ExoPlayer 的创建、状态监听与控制逻辑。
 * 支持 HTTP 流、自定义 User-Agent、进度轮询与播放状态收集。
 *
 * - 使用 DefaultHttpDataSource 加载视频流
 * - 缓冲超时检测（10s），超时时标记以便提示用户更换线路
 * - 网络请求失败捕获（ERROR_CODE_IO_*），分类展示网络/格式错误
 *
 * @param context 上下文
 * @param onProgressUpdate 进度更新回调（positionMs, durationMs）
 */
class PlayerManager(
    private val context: Context,
    private val onProgressUpdate: ((Long, Long) -> Unit)? = null
) {

    /**
     * Every stream request uses this User-Agent and 15s connect/read timeouts. Cross-protocol
     * redirects are enabled, so an http link that redirects to https (or the reverse) is followed.
     */
    private val httpDataSourceFactory: DefaultHttpDataSource.Factory = DefaultHttpDataSource.Factory()
        .setUserAgent("Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
        .setConnectTimeoutMs(15000)
        .setReadTimeoutMs(15000)
        .setAllowCrossProtocolRedirects(true)

    private val mediaSourceFactory: DefaultMediaSourceFactory =
        DefaultMediaSourceFactory(context)
            .setDataSourceFactory(httpDataSourceFactory)

    /** ExoPlayer 实例 */
    val exoPlayer: ExoPlayer by lazy {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .build().apply {
                // The lazy body runs only after construction finishes, so playerListener, declared
                // further down, is already initialised here.
                addListener(playerListener)
            }
    }

    /** 播放器状态流 */
    private val _playerState = MutableStateFlow(PlayerState())
    val playerState: StateFlow<PlayerState> = _playerState.asStateFlow()

    /** 协程作用域（绑定主线程） */
    private val scope = CoroutineScope(Dispatchers.Main)

    /** 进度轮询协程 */
    private var progressJob: Job? = null

    /** 缓冲超时检测协程（防止无限缓冲卡顿） */
    private var bufferingTimeoutJob: Job? = null

    /** 播放器事件监听 */
    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Polling runs only while isPlaying is true, so position updates pause during pauses,
            // buffering and errors.
            _playerState.value = _playerState.value.copy(isPlaying = isPlaying)
            if (isPlaying) {
                startProgressPolling()
            } else {
                stopProgressPolling()
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                // Reaching READY stops the timeout timer and clears any earlier error or timeout
                // flag. The duration may still be C.TIME_UNSET, which is negative, so maxOf stores
                // 0 in that case.
                Player.STATE_READY -> {
                    cancelBufferingTimeoutCheck()
                    _playerState.value = _playerState.value.copy(
                        isBuffering = false,
                        duration = maxOf(exoPlayer.duration, 0L),
                        isEnded = false,
                        error = null,
                        isBufferingTimeout = false
                    )
                }
                Player.STATE_ENDED -> {
                    cancelBufferingTimeoutCheck()
                    _playerState.value = _playerState.value.copy(
                        isPlaying = false,
                        isEnded = true,
                        isBuffering = false
                    )
                }
                // Each entry into buffering clears the error and restarts the 10s timer, so a
                // mid-play stall is timed from when it begins.
                Player.STATE_BUFFERING -> {
                    _playerState.value = _playerState.value.copy(
                        isBuffering = true,
                        error = null
                    )
                    startBufferingTimeoutCheck()
                }
                // IDLE only stops the timer and leaves isBuffering and the other flags unchanged.
                Player.STATE_IDLE -> {
                    cancelBufferingTimeoutCheck()
                }
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            cancelBufferingTimeoutCheck()
            val msg = when {
                // The HTTP status check comes first, so a 404 response shows its code rather than
                // a generic message from the errorCode branches below.
                error.cause is HttpDataSource.InvalidResponseCodeException ->
                    "视频源返回错误: HTTP ${(error.cause as HttpDataSource.InvalidResponseCodeException).responseCode}"
                error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ||
                        error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ->
                    "网络连接超时，请检查网络或更换线路"
                error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ||
                        error.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED ->
                    "视频流格式不兼容或地址已失效，请切换线路"
                else ->
                    "播放发生异常: ${error.localizedMessage ?: "未知错误"}"
            }
            _playerState.value = _playerState.value.copy(
                isPlaying = false,
                isBuffering = false,
                error = msg,
                isBufferingTimeout = false
            )
        }
    }

    /** 设置错误状态 */
    fun setError(message: String) {
        // Cancelling the timer first prevents a timeout flag from appearing after the error has
        // been set.
        cancelBufferingTimeoutCheck()
        _playerState.value = _playerState.value.copy(
            isBuffering = false,
            isPlaying = false,
            error = message
        )
    }

    /** 播放指定 URL（支持 HLS / MP4） */
    fun playUrl(url: String, startPositionMs: Long = 0) {
        cancelBufferingTimeoutCheck()
        // Clearing error and isBufferingTimeout here lets the UI drop a previous failure as soon
        // as a new URL is requested.
        _playerState.value = _playerState.value.copy(isBuffering = true, error = null, isBufferingTimeout = false)

        val urlLower = url.lowercase()
        val mediaItem = MediaItem.Builder()
            .setUri(url)
            .apply {
                when {
                    // The MIME type is guessed from substrings of the lowercased URL. For example,
                    // ".../play?format=m3u8" is treated as HLS. A URL matching neither branch
                    // leaves the type unset for the media source factory to infer.
                    urlLower.contains(".m3u8") || urlLower.contains("/m3u8") || urlLower.contains("format=m3u8") -> setMimeType(MimeTypes.APPLICATION_M3U8)
                    urlLower.contains(".mp4") -> setMimeType(MimeTypes.VIDEO_MP4)
                }
            }
            .build()

        // Stop and clear run first so the new item replaces the old one. The seek happens before
        // prepare so loading starts at startPositionMs.
        exoPlayer.stop()
        exoPlayer.clearMediaItems()
        exoPlayer.setMediaItem(mediaItem)
        if (startPositionMs > 0) {
            exoPlayer.seekTo(startPositionMs)
        }
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true

        // Starting the timer here counts the 10s from the request. A later STATE_BUFFERING
        // callback restarts it.
        startBufferingTimeoutCheck()
    }

    /** 启动缓冲超时检测（10s 未就绪则标记超时） */
    private fun startBufferingTimeoutCheck() {
        bufferingTimeoutJob?.cancel()
        bufferingTimeoutJob = scope.launch {
            delay(10_000)
            if (_playerState.value.isBuffering && _playerState.value.error == null) {
                _playerState.value = _playerState.value.copy(
                    isBufferingTimeout = true
                )
            }
        }
    }

    /** 取消缓冲超时检测 */
    private fun cancelBufferingTimeoutCheck() {
        bufferingTimeoutJob?.cancel()
        bufferingTimeoutJob = null
    }

    /** 播放 / 暂停切换 */
    fun togglePlayPause() {
        if (exoPlayer.isPlaying) {
            exoPlayer.pause()
        } else {
            // After playback ends, play() alone would stay at the end, so the position is reset to
            // 0 first.
            if (_playerState.value.isEnded) {
                exoPlayer.seekTo(0)
            }
            exoPlayer.play()
        }
    }

    /** 跳转到指定位置 */
    fun seekTo(positionMs: Long) {
        // Clamped to [0, duration]. With duration 90_000, seekTo(95_000) gives 90_000. While the
        // duration is unknown (C.TIME_UNSET), only the lower bound applies.
        val duration = exoPlayer.duration
        val target = if (duration == C.TIME_UNSET) positionMs.coerceAtLeast(0) else positionMs.coerceIn(0, duration)
        exoPlayer.seekTo(target)
        // The position is written immediately because polling is stopped while paused, and the UI
        // would otherwise keep the old value.
        _playerState.value = _playerState.value.copy(currentPosition = target)
    }

    /** 快进 N 毫秒 */
    fun seekForward(offsetMs: Long = 10_000) {
        // Goes through seekTo's clamp. At 85_000 with duration 90_000, the default step lands on
        // 90_000.
        seekTo(exoPlayer.currentPosition + offsetMs)
    }

    /** 快退 N 毫秒 */
    fun seekRewind(offsetMs: Long = 10_000) {
        // At 3_000, the default step gives -7_000, which seekTo clamps to 0.
        seekTo(exoPlayer.currentPosition - offsetMs)
    }

    /** 调速 */
    fun setSpeed(speed: Float) {
        exoPlayer.playbackParameters = PlaybackParameters(speed)
        _playerState.value = _playerState.value.copy(speed = speed)
    }

    /** 重试当前播放（重新 prepare 并播放） */
    fun retry() {
        // Re-preparing reloads the current item after a failure. The stored error is cleared only
        // when the listener later sees BUFFERING or READY.
        exoPlayer.prepare()
        exoPlayer.play()
    }

    /** 启动进度轮询 */
    private fun startProgressPolling() {
        progressJob?.cancel()
        progressJob = scope.launch {
            // The loop ends only when stopProgressPolling or startProgressPolling cancels the job.
            while (isActive) {
                // Both values are clamped to 0 because an unknown duration or position is reported
                // as a negative constant.
                val position = maxOf(exoPlayer.currentPosition, 0L)
                val duration = maxOf(exoPlayer.duration, 0L)
                _playerState.value = _playerState.value.copy(
                    currentPosition = position,
                    duration = duration
                )
                onProgressUpdate?.invoke(position, duration)
                delay(1000)
            }
        }
    }

    /** 停止进度轮询 */
    private fun stopProgressPolling() {
        progressJob?.cancel()
        progressJob = null
    }

    /** 释放资源 */
    fun release() {
        // Both coroutines are cancelled and the listener removed before releasing, so no job or
        // callback touches the released player.
        cancelBufferingTimeoutCheck()
        stopProgressPolling()
        exoPlayer.removeListener(playerListener)
        exoPlayer.release()
    }
}

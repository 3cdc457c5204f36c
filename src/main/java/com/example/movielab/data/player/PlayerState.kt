package com.example.movielab.data.player

/**
 * 播放器状态（时长与进度单位为毫秒）
 */
data class PlayerState(
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val isEnded: Boolean = false,
    val isBufferingTimeout: Boolean = false,
    val duration: Long = 0L,
    val currentPosition: Long = 0L,
    val error: String? = null,
    val speed: Float = 1.0f
)

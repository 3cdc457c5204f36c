package com.example.movielab.data.local.entity

/** 观看进度实体，记录具体集数的播放进度 */
data class PlaybackHistoryEntity(
    val movieId: String,
    val title: String,
    val poster: String,
    val episodeId: String,
    val episodeName: String,
    val playUrl: String,
    val currentPositionMs: Long,
    val totalDurationMs: Long,
    val sourceId: String,
    val sourceName: String,
    val lastPlayedTimestamp: Long = System.currentTimeMillis()
)

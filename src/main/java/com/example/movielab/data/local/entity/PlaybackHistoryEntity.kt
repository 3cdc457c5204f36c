package com.example.movielab.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 观看进度实体，记录具体集数的播放进度 */
@Entity(tableName = "playback_history")
data class PlaybackHistoryEntity(
    @PrimaryKey val movieId: String,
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

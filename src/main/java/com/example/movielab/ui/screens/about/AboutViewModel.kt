/*
 * Backs the about and settings screen. Source counts and stored settings are read from
 * SourceManager and SettingsDataStore as StateFlows, while the cache size and a pending toast text
 * live in local MutableStateFlows. Each user action launches a coroutine in viewModelScope and
 * writes through the matching store. Most actions also post a toast that the UI is expected to
 * clear with clearToastMessage.
 */
package com.example.movielab.ui.screens.about

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.movielab.MovieLabApp
import com.example.movielab.data.local.datastore.AppDataMode
import com.example.movielab.data.local.datastore.PlaybackSettings
import com.example.movielab.data.local.datastore.SettingsDataStore
import com.example.movielab.data.source.SourceManager
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * 关于页面 ViewModel
 */
class AboutViewModel(
    private val sourceManager: SourceManager = MovieLabApp.instance.sourceManager,
    private val settingsDataStore: SettingsDataStore = MovieLabApp.instance.settingsDataStore,
) : ViewModel() {

    /**
     * WhileSubscribed(5000) keeps the upstream collected for five seconds after the last collector
     * leaves, so a quick configuration change does not restart it; 0 is shown until the first
     * emission.
     */
    val enabledSourcesCount: StateFlow<Int> = sourceManager.enabledSourcesCountFlow.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), 0
    )

    val totalSourcesCount: StateFlow<Int> = sourceManager.totalSourcesCountFlow.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), 0
    )

    // 数据模式
    val dataMode: StateFlow<AppDataMode> = settingsDataStore.dataModeFlow.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), AppDataMode.REAL
    )

    // 播放设置
    val playbackSettings: StateFlow<PlaybackSettings> = settingsDataStore.playbackSettingsFlow.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000),
        PlaybackSettings()
    )

    // 缓存大小
    private val _cacheSize = MutableStateFlow("计算中...")
    /**
     * Shows the placeholder text until the first size calculation finishes.
     */
    val cacheSize: StateFlow<String> = _cacheSize.asStateFlow()

    // Toast消息
    private val _toastMessage = MutableStateFlow<String?>(null)
    /**
     * Null means nothing to show; because StateFlow drops a value equal to the current one, the
     * same text would not be emitted twice unless it is cleared in between.
     */
    val toastMessage: StateFlow<String?> = _toastMessage.asStateFlow()

    init {
        calculateCacheSize()
    }

    /**
     * 计算缓存大小
     */
    fun calculateCacheSize() {
        viewModelScope.launch {
            val app = MovieLabApp.instance
            // 计算缓存目录大小
            val cacheDir = app.cacheDir
            val size = getDirSize(cacheDir)
            // Bytes become megabytes with two decimals, e.g. 3,145,728 bytes gives "3.00 MB"; the
            // default locale decides the decimal separator.
            _cacheSize.value = String.format("%.2f MB", size / (1024.0 * 1024.0))
        }
    }

    /**
     * 清理缓存
     */
    fun clearCache() {
        viewModelScope.launch {
            val app = MovieLabApp.instance
            // 清理缓存目录
            deleteDir(app.cacheDir)
            // 清理应用层缓存
            app.catalogRepository.clearCache()
            // 重新计算
            calculateCacheSize()
            _toastMessage.value = "缓存已清理"
        }
    }

    /**
     * 切换硬件加速
     */
    fun updateHardwareAccel(enabled: Boolean) {
        viewModelScope.launch {
            settingsDataStore.updateHardwareAccel(enabled)
        }
    }

    /**
     * 切换自动跳过
     */
    fun updateAutoSkip(enabled: Boolean) {
        viewModelScope.launch {
            settingsDataStore.updateAutoSkip(enabled)
        }
    }

    /**
     * 切换数据模式
     */
    fun updateDataMode(mode: AppDataMode) {
        viewModelScope.launch {
            settingsDataStore.updateDataMode(mode)
            _toastMessage.value = "已切换为: ${mode.displayName}"
        }
    }

    /**
     * 恢复已删除的内置站源
     */
    fun restoreBuiltinSources() {
        viewModelScope.launch {
            val restoredCount = sourceManager.restoreBuiltinSources()
            // The returned count decides which message is shown; zero means nothing was missing.
            _toastMessage.value = if (restoredCount > 0) {
                "已恢复 $restoredCount 个内置站源"
            } else {
                "内置站源完整，无需恢复"
            }
        }
    }

    /**
     * 重置内置站源到最新版本
     */
    fun resetToDefaultBuiltinSources() {
        viewModelScope.launch {
            val count = sourceManager.resetToDefaultBuiltinSources()
            _toastMessage.value = "已同步为 $count 条最新内置站源"
        }
    }

    /**
     * 清除Toast消息
     */
    fun clearToastMessage() {
        _toastMessage.value = null
    }

    /**
     * Sums file lengths recursively; a null or missing directory, or one whose listing fails,
     * counts as zero bytes.
     */
    private fun getDirSize(dir: File?): Long {
        var size = 0L
        if (dir != null && dir.exists()) {
            dir.listFiles()?.forEach { file ->
                size += if (file.isDirectory) {
                    getDirSize(file)
                } else {
                    file.length()
                }
            }
        }
        return size
    }

    /**
     * Deletes only files, recursing into subdirectories but leaving the directories themselves;
     * the return value is always true.
     */
    private fun deleteDir(dir: File?): Boolean {
        if (dir != null && dir.exists()) {
            dir.listFiles()?.forEach { file ->
                if (file.isDirectory) {
                    deleteDir(file)
                } else {
                    file.delete()
                }
            }
        }
        return true
    }
}

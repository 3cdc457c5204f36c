/*
 * Backs a source-management screen by exposing the manager's source list, filtered by a search
 * query and a type filter, along with counts, the active source ID and a one-line status message.
 * Each user action launches a coroutine in viewModelScope, calls the source manager or settings
 * store, and usually writes a status message afterwards. Derived flows use WhileSubscribed(5000),
 * so upstream collection stops five seconds after the last collector leaves. The message stays set
 * until another action overwrites it or clearStatusMessage runs.
 */
package com.example.movielab.ui.screens.source

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.movielab.MovieLabApp
import com.example.movielab.data.local.datastore.SettingsDataStore
import com.example.movielab.data.model.SourceItem
import com.example.movielab.data.model.SourceProtocol
import com.example.movielab.data.model.SourceStatus
import com.example.movielab.data.model.SourceType
import com.example.movielab.data.source.SourceManager
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Both dependencies default to the application-wide instances, so the no-argument constructor
 * works while other instances can still be passed in.
 */
class SourceViewModel(
    private val sourceManager: SourceManager = MovieLabApp.instance.sourceManager,
    private val settingsDataStore: SettingsDataStore = MovieLabApp.instance.settingsDataStore
) : ViewModel() {

    // 搜索词与类型筛选
    private val _filterState = MutableStateFlow(SourceFilterState())
    val filterState: StateFlow<SourceFilterState> = _filterState.asStateFlow()

    // 并发检测中的站源 ID 集合
    private val _testingSourceIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Holds the IDs of single-source tests that are still running. Several IDs can be present at
     * once because each testSource call adds and removes only its own ID.
     */
    val testingSourceIds: StateFlow<Set<String>> = _testingSourceIds.asStateFlow()

    // 是否正在进行批量检测所有启用源
    private val _isBatchTesting = MutableStateFlow(false)
    val isBatchTesting: StateFlow<Boolean> = _isBatchTesting.asStateFlow()

    // 状态文本提示（成功或失败）
    private val _statusMessage = MutableStateFlow<String?>(null)
    val statusMessage: StateFlow<String?> = _statusMessage.asStateFlow()

    // 当前主用站点ID
    val activeSourceId: StateFlow<String> = settingsDataStore.activeSourceIdFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "builtin_03_lzi")

    // 合并 allSources、搜索词与类型筛选
    val sourcesList: StateFlow<List<SourceItem>> = combine(
        sourceManager.allSourcesFlow,
        _filterState
    ) { list, state ->
        list.filter { source ->
            val matchesName = if (state.query.isBlank()) true else {
                // Name and base URL are both matched case-insensitively, so the query "ABC"
                // matches a URL containing "abc". A blank query passes every source.
                source.name.contains(state.query, ignoreCase = true) || source.baseUrl.contains(state.query, ignoreCase = true)
            }
            // Any filter string other than the three listed, including "全部", lets every source
            // through.
            val matchesType = when (state.typeFilter) {
                "MacCMS" -> source.protocol == SourceProtocol.MACCMS_JSON
                "网站" -> source.type == SourceType.WEBSITE
                "资源站" -> source.type == SourceType.RESOURCE
                else -> true // "全部"
            }
            // A source is kept only when it passes both checks.
            matchesName && matchesType
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // 启用站源数量
    val enabledCount: StateFlow<Int> = sourceManager.enabledSourcesCountFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    // 站源总数量
    val totalCount: StateFlow<Int> = sourceManager.totalSourcesCountFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    fun setQuery(query: String) {
        // Copying keeps the current type filter, and the new state makes sourcesList re-run its
        // combine.
        _filterState.value = _filterState.value.copy(query = query)
    }

    fun setTypeFilter(typeFilter: String) {
        _filterState.value = _filterState.value.copy(typeFilter = typeFilter)
    }

    /**
     * The message is written only after the store update returns. activeSourceId changes when the
     * store emits, not here.
     */
    fun setActiveSource(sourceId: String) {
        viewModelScope.launch {
            settingsDataStore.updateActiveSourceId(sourceId)
            _statusMessage.value = "已设为主用站源"
        }
    }

    /**
     * Unlike the other actions, this one sets no status message.
     */
    fun toggleEnabled(sourceId: String, isEnabled: Boolean) {
        viewModelScope.launch {
            sourceManager.toggleSourceEnabled(sourceId, isEnabled)
        }
    }

    fun testSource(sourceId: String) {
        viewModelScope.launch {
            // The set is replaced rather than mutated, so the StateFlow emits a new value on each
            // add and remove.
            _testingSourceIds.value = _testingSourceIds.value + sourceId
            val result = sourceManager.testSource(sourceId)
            _testingSourceIds.value = _testingSourceIds.value - sourceId
            // An OK result shows the response time and format. Any other status shows the result's
            // message instead.
            _statusMessage.value = if (result.status == SourceStatus.OK) {
                "测试完成 [${result.status.displayName}] · 耗时 ${result.responseTimeMs}ms (${result.format})"
            } else {
                "测试失败 [${result.status.displayName}]: ${result.message}"
            }
        }
    }

    fun testAllSources() {
        // Returns early while a batch is flagged as running, so a second tap does not start
        // another batch.
        if (_isBatchTesting.value) return
        viewModelScope.launch {
            _isBatchTesting.value = true
            _statusMessage.value = "开始并发检测所有启用站源 (并发度: 3)..."
            val results = sourceManager.testAllEnabledSources()
            _isBatchTesting.value = false
            // For example, five results with three OK give "正常 3 / 总共 5".
            val normalCount = results.count { it.status == SourceStatus.OK }
            _statusMessage.value = "批量检测完毕: 正常 $normalCount / 总共 ${results.size}"
        }
    }

    fun restoreBuiltinSources() {
        viewModelScope.launch {
            val restoredCount = sourceManager.restoreBuiltinSources()
            // A count of zero means no built-in source was missing, which gets its own message.
            _statusMessage.value = if (restoredCount > 0) {
                "已恢复 $restoredCount 个缺失的内置站源"
            } else {
                "所有内置站源已在列表中，无需恢复"
            }
        }
    }

    fun resetToDefaultBuiltinSources() {
        viewModelScope.launch {
            val count = sourceManager.resetToDefaultBuiltinSources()
            _statusMessage.value = "已成功同步为 $count 条最新内置影视站源"
        }
    }

    fun saveSource(id: String?, name: String, url: String, type: SourceType, protocol: SourceProtocol) {
        viewModelScope.launch {
            // A null id creates a new ID from the first 8 characters of a random UUID, such as
            // "src_1a2b3c4d". A given id is reused.
            val sourceId = id ?: "src_${UUID.randomUUID().toString().take(8)}"
            // Whether the source is new or edited, the item is built enabled, non-builtin, with
            // format "JSON" and status UNTESTED. Name and URL are trimmed.
            val source = SourceItem(
                id = sourceId,
                name = name.trim(),
                type = type,
                protocol = protocol,
                baseUrl = url.trim(),
                isEnabled = true,
                isBuiltin = false,
                format = "JSON",
                status = SourceStatus.UNTESTED
            )
            sourceManager.saveSource(source)
            _statusMessage.value = "站源已保存"
        }
    }

    fun deleteSource(sourceId: String) {
        viewModelScope.launch {
            sourceManager.deleteSource(sourceId)
            _statusMessage.value = "站源已删除"
        }
    }

    /**
     * The callback runs inside the coroutine after the export returns, not before this function
     * returns.
     */
    fun exportSources(onResult: (String) -> Unit) {
        viewModelScope.launch {
            val json = sourceManager.exportSourcesJson()
            onResult(json)
        }
    }

    /**
     * The outcome goes to both statusMessage and onDone, with true on success and false on
     * failure, and the same text in each.
     */
    fun importSources(json: String, onDone: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val result = sourceManager.importSourcesJson(json)
            if (result.isSuccess) {
                // A null success value counts as zero imported.
                val count = result.getOrNull() ?: 0
                val msg = "成功导入 $count 个站源"
                _statusMessage.value = msg
                onDone(true, msg)
            } else {
                val errMsg = "导入失败: ${result.exceptionOrNull()?.message}"
                _statusMessage.value = errMsg
                onDone(false, errMsg)
            }
        }
    }

    fun clearStatusMessage() {
        // Setting null clears the message until the next action writes one.
        _statusMessage.value = null
    }
}

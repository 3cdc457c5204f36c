/*
 * Manages the stored list of video sources and turns each stored row into a runnable provider. All
 * reads and writes go through the injected DAO on the IO dispatcher. The optional settings store
 * holds the active source ID, and when it is null the active-source calibration and the
 * initialized flag are skipped. createProvider is the shared gate: getActiveProviders,
 * getProviderById and testSource all pass rows through it, and rows it rejects are dropped,
 * replaced by a fallback or reported as errors. Imports accept either a serialized SourceItem list
 * or a subscription object whose entries are mapped onto built-in rows.
 */
package com.example.movielab.data.source

import com.example.movielab.data.local.MovieLabDatabase
import com.example.movielab.data.local.dao.SourceDao
import com.example.movielab.data.local.datastore.SettingsDataStore
import com.example.movielab.data.local.entity.SourceEntity
import com.example.movielab.data.model.SourceItem
import com.example.movielab.data.model.SourceProtocol
import com.example.movielab.data.network.NetworkModule
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import com.example.movielab.data.source.maccms.MacCmsSourceProvider
import com.example.movielab.data.source.mock.MockSourceProvider

class SourceManager(
    private val sourceDao: SourceDao,
    private val settingsDataStore: SettingsDataStore? = null
) {

    /**
     * Shared fallback that getProviderById returns when no stored row yields a provider; it is
     * created once per manager, unlike the per-call providers from createProvider.
     */
    val defaultProvider: SourceProvider = MockSourceProvider()

    /**
     * Re-emits whenever the DAO flow emits and maps each entity to the UI model with no filtering,
     * so disabled and unsupported rows are included.
     */
    val allSourcesFlow: Flow<List<SourceItem>> = sourceDao.getAllSources().map { list ->
        list.map { it.toSourceItem() }
    }

    val enabledSourcesCountFlow: Flow<Int> = sourceDao.countEnabledSourcesFlow()

    val totalSourcesCountFlow: Flow<Int> = sourceDao.countTotalSourcesFlow()

    /**
     * 初始化预置站源（仅补充尚未写入的站点）
     */
    suspend fun initBuiltinSourcesIfNeeded() {
        withContext(Dispatchers.IO) {
            // The set turns each ID check into a lookup; restoreBuiltinSources uses the same
            // missing-ID diff.
            val existingIds = sourceDao.getAllSourceIds().toSet()
            val missingSources = MovieLabDatabase.builtinSources.filter { it.id !in existingIds }
            if (missingSources.isNotEmpty()) {
                sourceDao.insertSourcesIgnoreConflict(missingSources)
            }
            
            // 校准激活源：若当前激活源不存在、为 builtin_01_bfzy 或地址为空，切换到 builtin_03_lzi
            val activeId = settingsDataStore?.activeSourceIdFlow?.first().orEmpty()
            // A blank or absent setting skips the lookup, leaving currentActiveSource null, which
            // forces the switch below.
            val currentActiveSource = if (activeId.isNotBlank()) {
                sourceDao.getSourceById(activeId)
            } else null
            // Evaluated left to right, so baseUrl is read only once currentActiveSource is known
            // to be non-null. Example: the active ID points to a deleted row, the lookup returns
            // null, and needsSwitch is true.
            val needsSwitch = currentActiveSource == null || 
                              activeId == "builtin_01_bfzy" || 
                              currentActiveSource.baseUrl.isBlank()
            if (needsSwitch) {
                // With a null settings store this call and the initialized mark below do nothing.
                settingsDataStore?.updateActiveSourceId("builtin_03_lzi")
            }
            
            // 标记内置站源已初始化
            settingsDataStore?.markBuiltinInitialized()
        }
    }

    /**
     * 恢复被删除的预置站源（仅补充数据库中缺失的预置站，不影响用户的自定义站点）
     */
    suspend fun restoreBuiltinSources(): Int {
        // Returns how many rows were added; 0 means every built-in ID was already present, and
        // user-added rows are never touched.
        return withContext(Dispatchers.IO) {
            val existingIds = sourceDao.getAllSourceIds().toSet()
            val missingSources = MovieLabDatabase.builtinSources.filter { it.id !in existingIds }
            if (missingSources.isNotEmpty()) {
                sourceDao.insertSourcesIgnoreConflict(missingSources)
            }
            missingSources.size
        }
    }

    /**
     * 清除 builtin_01_bfzy 及测试域名下的站源，并重新写入全部内置站源
     */
    suspend fun resetToDefaultBuiltinSources(): Int {
        // Deletions run before the final insert, so a built-in row whose address contains
        // api.example.com is removed and then written back by step 3.
        return withContext(Dispatchers.IO) {
            // 1. 删除 builtin_01_bfzy
            sourceDao.deleteSourceById("builtin_01_bfzy")
            
            // 2. 清理所有测试域名下的站源
            val allSources = sourceDao.getAllSourcesSync()
            val testSources = allSources.filter {
                it.baseUrl.contains("api.example.com")
            }
            testSources.forEach { source ->
                sourceDao.deleteSourceById(source.id)
            }
            
            // 3. 以覆盖模式插入全部内置站源
            val builtinSources = MovieLabDatabase.builtinSources
            sourceDao.insertSources(builtinSources)
            
            // Reports the full built-in count, not how many rows were actually new or changed.
            builtinSources.size
        }
    }

    /**
     * 获取所有已启用的、有效的站源 Provider 列表
     */
    suspend fun getActiveProviders(): List<SourceProvider> {
        // Rows that createProvider rejects are skipped without notice, so the list can be shorter
        // than the enabled count flow reports.
        return withContext(Dispatchers.IO) {
            val enabledEntities = sourceDao.getEnabledSources()
            if (enabledEntities.isEmpty()) {
                return@withContext emptyList()
            }
            enabledEntities.mapNotNull { createProvider(it) }
        }
    }

    /**
     * 根据 ID 获取特定站源 Provider
     */
    suspend fun getProviderById(sourceId: String): SourceProvider {
        // Falls through three tiers: the requested row, then the first enabled row with a usable
        // address, then defaultProvider. The result is therefore never null.
        return withContext(Dispatchers.IO) {
            // 1. 优先按 sourceId 查找
            val entity = sourceDao.getSourceById(sourceId)
            if (entity != null) {
                val provider = createProvider(entity)
                if (provider != null) return@withContext provider
            }
            
            // 2. 查找已启用的任何一个拥有合法 base_url 的站点
            val enabledSources = sourceDao.getEnabledSources()
            // Repeats createProvider's blank and example.com checks to pick a likely candidate; a
            // protocol that createProvider still rejects makes it fall through to the default.
            val activeMacCms = enabledSources.firstOrNull { !it.baseUrl.isNullOrBlank() && !it.baseUrl.contains("example.com") }
            if (activeMacCms != null) {
                val provider = createProvider(activeMacCms)
                if (provider != null) return@withContext provider
            }
            
            // 3. 返回兜底的 MockSourceProvider
            defaultProvider
        }
    }

    /**
     * 根据站源实体创建对应的 Provider 实例
     */
    fun createProvider(entity: SourceEntity): SourceProvider? {
        // Unknown or malformed protocol names make valueOf throw, and such rows are treated as
        // MACCMS_JSON instead of failing.
        val protocol = try {
            SourceProtocol.valueOf(entity.protocol)
        } catch (e: Throwable) {
            SourceProtocol.MACCMS_JSON
        }
        
        // 如果是逆向解析引用的站点，或者根本没填 baseUrl，返回 null 跳过
        if (protocol == SourceProtocol.NATIVE_REFERENCE || entity.baseUrl.isNullOrBlank()) {
            return null
        }
        
        return when (protocol) {
            SourceProtocol.MACCMS_JSON -> {
                // Example: a MACCMS_JSON row whose address contains example.com yields null here,
                // and getProviderById then moves on to the next tier.
                if (entity.baseUrl.contains("example.com")) return null // 跳过示例地址的站点
                // Each call builds a new provider instance but reuses the network module's shared
                // API and HTTP client.
                MacCmsSourceProvider(
                    sourceId = entity.id,
                    sourceName = entity.name,
                    baseUrl = entity.baseUrl,
                    api = NetworkModule.macCmsApi,
                    client = NetworkModule.okHttpClient
                )
            }
            else -> {
                // Any other protocol gets a mock provider only when the row ID starts with mock;
                // every remaining case has no implementation and returns null.
                if (entity.id.startsWith("mock")) {
                    MockSourceProvider(sourceId = entity.id, sourceName = entity.name)
                } else {
                    null
                }
            }
        }
    }

    /**
     * 启用/停用站源
     */
    suspend fun toggleSourceEnabled(sourceId: String, isEnabled: Boolean) {
        withContext(Dispatchers.IO) {
            // An unknown ID is ignored without error; the copy keeps every other column as read.
            val entity = sourceDao.getSourceById(sourceId)
            if (entity != null) {
                sourceDao.updateSource(entity.copy(isEnabled = isEnabled))
            }
        }
    }

    /**
     * 保存/插入单个源
     */
    suspend fun saveSource(sourceItem: SourceItem) {
        withContext(Dispatchers.IO) {
            sourceDao.insertSource(SourceEntity.fromSourceItem(sourceItem))
        }
    }

    /**
     * 删除单个源
     */
    suspend fun deleteSource(sourceId: String) {
        withContext(Dispatchers.IO) {
            sourceDao.deleteSourceById(sourceId)
        }
    }

    /**
     * 执行单站连通性测试
     */
    suspend fun testSource(sourceId: String): SourceTestResult = withContext(Dispatchers.IO) {
        // A missing row returns SERVER_ERROR without touching the database, since there is no row
        // to update.
        val entity = sourceDao.getSourceById(sourceId) ?: return@withContext SourceTestResult(
            status = com.example.movielab.data.model.SourceStatus.SERVER_ERROR,
            responseTimeMs = 0L,
            message = "站源不存在"
        )
        
        // Compares the raw stored protocol string. Rows that match are saved as UNSUPPORTED
        // without any network request, so the list shows why they cannot be tested.
        if (entity.protocol == "NATIVE_REFERENCE" || entity.baseUrl.isNullOrBlank() || entity.baseUrl.contains("example.com")) {
            val result = SourceTestResult(
                status = com.example.movielab.data.model.SourceStatus.UNSUPPORTED,
                responseTimeMs = 0L,
                format = "NATIVE",
                message = "缺少解析实现 (无独立接口地址)"
            )
            sourceDao.updateSource(entity.copy(status = "UNSUPPORTED", statusMessage = "缺少解析实现"))
            return@withContext result
        }
        
        // Reached for rows createProvider still rejects, such as an unknown protocol on a non-mock
        // ID; this error result is not saved.
        val provider = createProvider(entity) ?: return@withContext SourceTestResult(
            status = com.example.movielab.data.model.SourceStatus.SERVER_ERROR,
            responseTimeMs = 0L,
            message = "无法创建站源提供者"
        )
        
        // The full result is then written back, so the row's status, timing, format and message
        // reflect the latest run.
        val result = provider.testSourceDetailed()
        
        // 保存测试状态进数据库
        sourceDao.updateSource(
            entity.copy(
                status = result.status.name,
                responseTimeMs = result.responseTimeMs,
                format = result.format,
                statusMessage = result.message
            )
        )
        return@withContext result
    }

    /**
     * 批量并发测试全部已启用站源
     */
    suspend fun testAllEnabledSources(): List<SourceTestResult> = withContext(Dispatchers.IO) {
        val enabledSources = sourceDao.getEnabledSources()
        if (enabledSources.isEmpty()) return@withContext emptyList()
        
        // Permits are acquired inside each async block, so all coroutines start at once but at
        // most three run testSource at the same time; the finally releases the permit even when a
        // test throws.
        val semaphore = Semaphore(3) // 限制最多 3 个并发请求
        // coroutineScope cancels the remaining tests and rethrows if any test fails; awaitAll
        // returns results in the order of enabledSources.
        coroutineScope {
            enabledSources.map { source ->
                async {
                    semaphore.acquire()
                    try {
                        testSource(source.id)
                    } finally {
                        semaphore.release()
                    }
                }
            }.awaitAll()
        }
    }

    /**
     * 导出所有站源为 JSON
     */
    suspend fun exportSourcesJson(): String = withContext(Dispatchers.IO) {
        // Exports every row, including disabled and unsupported ones, as a JSON array of
        // SourceItem.
        val entities = sourceDao.getAllSourcesSync()
        val models = entities.map { it.toSourceItem() }
        NetworkModule.gson.toJson(models)
    }

    /**
     * 导入外部 JSON 格式的站源数据
     */
    suspend fun importSourcesJson(json: String): kotlin.Result<Int> = withContext(Dispatchers.IO) {
        // runCatching turns parse errors and the empty-list exception into a failed Result instead
        // of throwing to the caller.
        kotlin.runCatching {
            val trimmed = json.trim()
            // The format is detected by text alone: an object that contains the marker word or a
            // sources key goes to the subscription parser, and anything else must parse as a
            // SourceItem array. Example: input starting with [ always takes the list path.
            if (trimmed.startsWith("{") && (trimmed.contains("twilight-subscription") || trimmed.contains("\"sources\""))) {
                // 兼容 twilight 订阅格式
                importTwilightSubscription(trimmed)
            } else {
                // 本地 JSON 列表序列化格式 (SourceItem 列表)
                val models: List<SourceItem> = NetworkModule.gson.fromJson<List<SourceItem>>(
                    trimmed,
                    object : TypeToken<List<SourceItem>>() {}.type
                )
                // An empty array is reported as a failure rather than as a successful import of
                // zero rows.
                if (models.isEmpty()) {
                    throw IllegalArgumentException("导入的配置为空")
                }
                val entities = models.map { SourceEntity.fromSourceItem(it) }
                sourceDao.insertSources(entities)
                entities.size
            }
        }
    }

    /**
     * 解析并转换 twilight-subscription 订阅文件，将其中的站源匹配到程序中已有的内置站源，
     * 其余站源以未支持状态插入数据库。
     */
    private suspend fun importTwilightSubscription(json: String): Int {
        // Malformed JSON, or a root that is not an object, throws here and surfaces through the
        // caller's runCatching.
        val root = JsonParser.parseString(json).asJsonObject
        val sourcesArray = root.getAsJsonArray("sources")
            ?: throw IllegalArgumentException("订阅中未包含 sources 站源列表")
            
        // Maps subscription IDs onto built-in row IDs. A mapped ID whose built-in is absent from
        // builtinSources is skipped and not counted.
        val matchingBuiltins = mapOf(
            "jszy" to "builtin_02_jszy",
            "lzi" to "builtin_03_lzi",
            "ffzy" to "builtin_04_ffzy",
            "hhzy" to "builtin_06_hhzy",
            "bdzy" to "builtin_08_apibdzy",
            "dytt" to "builtin_09_dytt",
            "yinghua" to "builtin_11_yhzy",
            "xinlang" to "builtin_12_xinlang"
        )
        
        val entitiesToImport = mutableListOf<SourceEntity>()
        var importedCount = 0
        
        // Non-object elements and entries without an ID are skipped but still use up an index,
        // which shifts the priority of later unmatched entries.
        for ((index, element) in sourcesArray.withIndex()) {
            if (element.isJsonObject) {
                val sourceObject = element.asJsonObject
                val originalId = sourceObject.get("id")?.asString?.trim() ?: ""
                val originalName = sourceObject.get("name")?.asString?.trim() ?: ""
                if (originalId.isBlank()) continue
                
                val builtinItemId = matchingBuiltins[originalId]
                if (builtinItemId != null) {
                    // 匹配到内置站源，取出内置配置并导入/覆盖
                    val matchedBuiltin = MovieLabDatabase.builtinSources.firstOrNull { it.id == builtinItemId }
                    if (matchedBuiltin != null) {
                        // Example: subscription name X over built-in name Y becomes "X (Y)". The
                        // built-in's address and protocol are kept, and the row is forced to
                        // enabled.
                        val importedEntity = matchedBuiltin.copy(
                            name = if (originalName.isNotBlank()) "$originalName (${matchedBuiltin.name})" else matchedBuiltin.name,
                            isEnabled = true // 自动启用该内置站源
                        )
                        entitiesToImport.add(importedEntity)
                        importedCount++
                    }
                } else {
                    // 未匹配到内置站源，置为 NATIVE_REFERENCE 且禁用
                    val newId = "twilight_$originalId"
                    // The fixed prefix means re-importing the same subscription id hits the same
                    // row. priority uses the element's array position, so the third element gets
                    // 102.
                    entitiesToImport.add(
                        SourceEntity(
                            id = newId,
                            name = if (originalName.isNotBlank()) originalName else originalId,
                            type = "WEBSITE",
                            protocol = com.example.movielab.data.model.SourceProtocol.NATIVE_REFERENCE.name,
                            baseUrl = "",
                            isEnabled = false,
                            isBuiltin = false,
                            format = "JSON",
                            status = "UNSUPPORTED",
                            responseTimeMs = 0L,
                            statusMessage = "缺少解析实现",
                            priority = 100 + index
                        )
                    )
                    importedCount++
                }
            }
        }
        
        // All rows go to the database in one call after the loop, so nothing is written if parsing
        // throws partway through.
        if (entitiesToImport.isNotEmpty()) {
            sourceDao.insertSources(entitiesToImport)
        }
        // Matched and unmatched entries are counted alike, so the result can exceed the number of
        // usable providers.
        return importedCount
    }
}

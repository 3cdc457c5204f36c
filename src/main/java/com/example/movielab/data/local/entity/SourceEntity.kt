/*
 * Converts a source configuration between the Room table "source_table" and the SourceItem domain
 * model. Enum fields are stored as their constant names in String columns, toSourceItem parses
 * them back, and fromSourceItem writes them with name. The domain sortOrder is kept in the
 * priority column.
 */
package com.example.movielab.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.movielab.data.model.SourceItem
import com.example.movielab.data.model.SourceProtocol
import com.example.movielab.data.model.SourceStatus
import com.example.movielab.data.model.SourceType

/**
 * 源配置实体
 */
@Entity(tableName = "source_table")
data class SourceEntity(
    @PrimaryKey val id: String,
    val name: String,
    val type: String, // SourceType
    val protocol: String, // SourceProtocol
    val baseUrl: String,
    val isEnabled: Boolean = true,
    val isBuiltin: Boolean = false,
    val format: String = "JSON",
    val status: String = "UNTESTED", // SourceStatus
    val responseTimeMs: Long = 0L,
    val statusMessage: String? = null,
    val priority: Int = 0
) {
    /** 转换为领域模型，无法识别的枚举值回退为默认值 */
    fun toSourceItem(): SourceItem {
        // valueOf throws on an unknown name, and runCatching turns that into the default, so a
        // stored type "X" yields RESOURCE, an unknown protocol MACCMS_JSON and an unknown status
        // UNTESTED instead of failing the read.
        return SourceItem(
            id = id,
            name = name,
            type = runCatching { SourceType.valueOf(type) }.getOrDefault(SourceType.RESOURCE),
            protocol = runCatching { SourceProtocol.valueOf(protocol) }.getOrDefault(SourceProtocol.MACCMS_JSON),
            baseUrl = baseUrl,
            isEnabled = isEnabled,
            isBuiltin = isBuiltin,
            format = format,
            status = runCatching { SourceStatus.valueOf(status) }.getOrDefault(SourceStatus.UNTESTED),
            responseTimeMs = responseTimeMs,
            statusMessage = statusMessage,
            sortOrder = priority
        )
    }

    /**
     * Holds the reverse mapping so it can be called without an instance, as
     * SourceEntity.fromSourceItem(item).
     */
    companion object {
        /** 从领域模型创建实体 */
        fun fromSourceItem(item: SourceItem): SourceEntity {
            // Every field is passed explicitly, so the constructor defaults never apply here;
            // renaming an enum constant makes rows already stored under the old name fall back to
            // the defaults in toSourceItem.
            return SourceEntity(
                id = item.id,
                name = item.name,
                type = item.type.name,
                protocol = item.protocol.name,
                baseUrl = item.baseUrl,
                isEnabled = item.isEnabled,
                isBuiltin = item.isBuiltin,
                format = item.format,
                status = item.status.name,
                responseTimeMs = item.responseTimeMs,
                statusMessage = item.statusMessage,
                priority = item.sortOrder
            )
        }
    }
}

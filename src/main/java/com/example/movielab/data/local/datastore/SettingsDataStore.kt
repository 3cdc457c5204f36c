/*
 * Persists playback and app settings in a Preferences DataStore and exposes them as Flows. Each
 * Flow maps the store's data stream and substitutes a default for any missing key, so collectors
 * re-read on every store change. Each suspend update call runs its own edit transaction that
 * writes one key, and every Flow then re-emits.
 */
package com.example.movielab.data.local.datastore

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SettingsDataStore(private val context: Context) {

    /**
     * These key name strings are what is stored on disk, so renaming one makes existing saved
     * values unreadable and the default is used instead.
     */
    companion object {
        val KEY_HARDWARE_ACCEL = booleanPreferencesKey("hardware_acceleration")
        val KEY_DEFAULT_QUALITY = stringPreferencesKey("default_quality")
        val KEY_AUTO_SKIP = booleanPreferencesKey("auto_skip_intro_outro")
        val KEY_BACKGROUND_PLAY = booleanPreferencesKey("background_play")
        /**
         * The mode is stored as its enum name text and turned back into the enum by valueOf in
         * dataModeFlow.
         */
        val KEY_DATA_MODE = stringPreferencesKey("app_data_mode")
        val KEY_ACTIVE_SOURCE_ID = stringPreferencesKey("active_source_id")
        /**
         * Set to true only by markBuiltinInitialized, and nothing in this class sets it back to
         * false.
         */
        val KEY_BUILTIN_INITIALIZED = booleanPreferencesKey("builtin_sources_initialized_v2")
    }

    /**
     * Read playback settings as a Flow.
     */
    val playbackSettingsFlow: Flow<PlaybackSettings> = context.dataStore.data
        .map { preferences ->
            PlaybackSettings(
                hardwareAcceleration = preferences[KEY_HARDWARE_ACCEL] ?: true,
                defaultQuality = preferences[KEY_DEFAULT_QUALITY] ?: "1080P",
                autoSkipIntroOutro = preferences[KEY_AUTO_SKIP] ?: false,
                backgroundPlay = preferences[KEY_BACKGROUND_PLAY] ?: false
            )
        }

    /**
     * Read current app global data mode; unknown stored values fall back to REAL.
     */
    val dataModeFlow: Flow<AppDataMode> = context.dataStore.data
        .map { preferences ->
            val modeStr = preferences[KEY_DATA_MODE] ?: AppDataMode.REAL.name
            // valueOf throws for any name that is not in the enum, for example one later removed.
            // Catching it keeps the Flow alive and falls back to REAL.
            try {
                AppDataMode.valueOf(modeStr)
            } catch (e: Throwable) {
                AppDataMode.REAL
            }
        }

    /**
     * Currently active source ID.
     */
    val activeSourceIdFlow: Flow<String> = context.dataStore.data
        .map { preferences ->
            preferences[KEY_ACTIVE_SOURCE_ID] ?: "builtin_03_lzi"
        }

    /**
     * The ID is stored as given, with no check. An empty string stays empty, because the default
     * ID applies only when the key is absent.
     */
    suspend fun updateActiveSourceId(sourceId: String) {
        context.dataStore.edit { preferences ->
            preferences[KEY_ACTIVE_SOURCE_ID] = sourceId
        }
    }

    /**
     * Whether built-in sources have been initialized.
     */
    val isBuiltinInitializedFlow: Flow<Boolean> = context.dataStore.data
        .map { preferences ->
            preferences[KEY_BUILTIN_INITIALIZED] ?: false
        }

    /**
     * Marks built-in sources as initialized.
     */
    suspend fun markBuiltinInitialized() {
        context.dataStore.edit { preferences ->
            preferences[KEY_BUILTIN_INITIALIZED] = true
        }
    }

    /**
     * Set Hardware acceleration preference.
     */
    suspend fun updateHardwareAccel(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[KEY_HARDWARE_ACCEL] = enabled
        }
    }

    /**
     * Set default streaming resolution.
     */
    suspend fun updateDefaultQuality(quality: String) {
        // Any text is accepted. When nothing has been written, playbackSettingsFlow reports
        // "1080P".
        context.dataStore.edit { preferences ->
            preferences[KEY_DEFAULT_QUALITY] = quality
        }
    }

    /**
     * Set auto skip intro/outro preference.
     */
    suspend fun updateAutoSkip(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[KEY_AUTO_SKIP] = enabled
        }
    }

    /**
     * Set app data mode.
     */
    suspend fun updateDataMode(mode: AppDataMode) {
        // Writing mode.name means valueOf in dataModeFlow reads back the same constant.
        context.dataStore.edit { preferences ->
            preferences[KEY_DATA_MODE] = mode.name
        }
    }
}

/*
 * Checks that SettingsDataStore reads defaults from a cleared store, that each update method shows
 * up in the next value of its flow, and that a stored data-mode string matching no AppDataMode
 * constant reads as REAL.
 */
package com.example.movielab.data.local.datastore

import android.app.Application
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsDataStoreTest {
    @Test
    fun settingsPersistAndAnUnknownModeReadsAsReal() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // Clearing the store first means the default assertions below see no earlier writes.
        context.dataStore.edit { it.clear() }
        val settings = SettingsDataStore(context)
        assertEquals(PlaybackSettings(), settings.playbackSettingsFlow.first())
        assertEquals(AppDataMode.REAL, settings.dataModeFlow.first())
        assertEquals("builtin_03_lzi", settings.activeSourceIdFlow.first())

        settings.updateHardwareAccel(false)
        settings.updateAutoSkip(true)
        settings.updateDefaultQuality("720P")
        settings.updateDataMode(AppDataMode.DEMO)
        settings.updateActiveSourceId("builtin_06_hhzy")
        assertEquals(PlaybackSettings(hardwareAcceleration = false, defaultQuality = "720P", autoSkipIntroOutro = true), settings.playbackSettingsFlow.first())
        assertEquals(AppDataMode.DEMO, settings.dataModeFlow.first())
        assertEquals("builtin_06_hhzy", settings.activeSourceIdFlow.first())

        // The raw key is written directly, without updateDataMode, so the flow itself must map an
        // unrecognized name to REAL and not fail.
        context.dataStore.edit { it[SettingsDataStore.KEY_DATA_MODE] = "MOCK" }
        assertEquals(AppDataMode.REAL, settings.dataModeFlow.first())
    }
}

package com.example.movielab.data.local.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * 应用设置的 Preferences DataStore，每个进程只有一个实例。
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/*
 * The app's two data modes, each carrying a display label.
 */
package com.example.movielab.data.local.datastore

enum class AppDataMode(val displayName: String) {
    REAL("真实站源模式"),
    DEMO("演示模式 (Mock)")
}

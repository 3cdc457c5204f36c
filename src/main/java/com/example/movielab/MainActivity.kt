/*
 * Hosts the Compose UI: after enabling edge-to-edge drawing, it sets content that nests the
 * navigation graph inside the operations wrapper, which receives this activity, inside the app
 * theme.
 */
package com.example.movielab

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.example.movielab.ops.MovieLabOperations
import com.example.movielab.ui.navigation.AppNavigation
import com.example.movielab.ui.theme.MovieLabTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        setContent {
            MovieLabTheme {
                MovieLabOperations(this) {
                    AppNavigation()
                }
            }
        }
    }
}

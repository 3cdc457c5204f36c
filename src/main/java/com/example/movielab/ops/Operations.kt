/*
 * Keeps an AppOpsClient and two Compose states: a snapshot first read from the client at
 * construction, and a nullable dismissedUpdate.
 */
package com.example.movielab.ops

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.nornevio.sdk.AppOpsClient

class Operations(
    val client: AppOpsClient,
) {
    var snapshot by mutableStateOf(client.getSnapshot())
    var dismissedUpdate by mutableStateOf<Long?>(null)
}

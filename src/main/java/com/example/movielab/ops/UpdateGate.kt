/*
 * Three states of an update gate: checking, required or open.
 */
package com.example.movielab.ops

enum class UpdateGate { CHECKING, REQUIRED, OPEN }

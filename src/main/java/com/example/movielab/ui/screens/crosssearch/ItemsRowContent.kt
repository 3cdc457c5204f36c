/*
 * Builds the body of one lazy-list entry, showing items[it] as a full-width text row. A tap sets
 * that text as the keyword, clears focus and then starts the cross-source search, in that order.
 * Padding comes after clickable in the modifier chain, so the 8dp vertical margin still responds
 * to taps.
 */
package com.example.movielab.ui.screens.crosssearch

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import com.example.movielab.ui.theme.coffeePrimary

// Row for a saved keyword; tapping it runs the search again
internal fun ItemsRowContent(items: List<String>, viewModel: CrossSourceSearchViewModel, focusManager: FocusManager): @Composable LazyItemScope.(Int) -> Unit = {
                val item = items[it]
                Text(
                    text = item,
                    color = coffeePrimary,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The keyword is set before the search call, because that call
                            // receives no keyword argument.
                            viewModel.updateKeyword(item)
                            // Focus is released before searching so no field keeps it while
                            // results load.
                            focusManager.clearFocus()
                            viewModel.startCrossSourceSearch()
                        }
                        .padding(vertical = 8.dp)
                )
            }

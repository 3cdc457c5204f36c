/*
 * A no-argument callback tied to one SourceItem; each call passes that source's id to the view
 * model's selectSource.
 */
package com.example.movielab.ui.screens.crosssearch

import com.example.movielab.data.model.SourceItem

internal class SelectSource(private val viewModel: CrossSourceSearchViewModel, private val source: SourceItem) : () -> Unit {
                                override fun invoke() {
                                    viewModel.selectSource(source.id)
                                }
                            }

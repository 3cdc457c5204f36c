/*
 * Draws a Material 3 bottom bar with one item for each MainTab entry, in declaration order. The
 * item equal to currentTab is shown as selected, and a tap only calls onTabSelected. The bar keeps
 * no selection of its own, so the caller must pass the new tab back in for the highlight to move.
 */
package com.example.movielab.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.movielab.ui.theme.blushPill
import com.example.movielab.ui.theme.coffeePrimary
import com.example.movielab.ui.theme.textSecondary
import com.example.movielab.ui.theme.warmWhite

/**
 * 底部导航栏：按 MainTab 的声明顺序显示 推荐/筛选/片库/关于
 */
@Composable
fun BottomNavBar(
    currentTab: MainTab,
    onTabSelected: (MainTab) -> Unit,
    modifier: Modifier = Modifier
) {
    // The warm white background and the coffee, blush and secondary-text colours come from the app
    // theme.
    NavigationBar(modifier = modifier, containerColor = warmWhite) {
        // Iterating entries means a new MainTab value gets an item here with no change to this
        // loop.
        MainTab.entries.forEach { tab ->
            NavigationBarItem(
                selected = tab == currentTab,
                onClick = { onTabSelected(tab) },
                icon = {
                    Icon(
                        imageVector = when (tab) {
                            // The when has no else branch, so a new MainTab entry will not compile
                            // until it is given an icon here.
                            MainTab.RECOMMEND -> Icons.Outlined.Home
                            MainTab.FILTER -> Icons.Outlined.FilterList
                            MainTab.LIBRARY -> Icons.Outlined.VideoLibrary
                            // The icons have no content description because the text label under
                            // each one already names the tab.
                            MainTab.ABOUT -> Icons.Outlined.Info
                        },
                        contentDescription = null
                    )
                },
                label = { Text(tab.title) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = coffeePrimary,
                    selectedTextColor = coffeePrimary,
                    indicatorColor = blushPill,
                    unselectedIconColor = textSecondary,
                    unselectedTextColor = textSecondary
                )
            )
        }
    }
}

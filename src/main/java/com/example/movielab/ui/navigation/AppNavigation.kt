/*
 * Builds the app's navigation graph. AppNavigation creates one NavHostController and hands it to
 * two places: the OperationActions wrapper, which opens a route only if OperationPositions lists
 * it, and MovieLabNavHost, which maps each route string to its screen. Screens never touch the
 * controller; they receive lambdas that build routes through NavRoutes and push or pop entries.
 * The start destination hosts MainTabsContainer, where the bottom tabs are swapped by local state
 * rather than by navigation. Query arguments all default to empty strings, so a screen gets "" for
 * anything its caller left out.
 */
package com.example.movielab.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.movielab.data.catalog.CatalogTitle
import com.example.movielab.ops.OperationActions
import com.example.movielab.ops.OperationPositions
import com.example.movielab.ui.components.BottomNavBar
import com.example.movielab.ui.components.MainTab
import com.example.movielab.ui.screens.about.AboutScreen
import com.example.movielab.ui.screens.crosssearch.CrossSourceSearchScreen
import com.example.movielab.ui.screens.detail.MovieDetailScreen
import com.example.movielab.ui.screens.favorite.FavoriteScreen
import com.example.movielab.ui.screens.filter.FilterScreen
import com.example.movielab.ui.screens.history.HistoryScreen
import com.example.movielab.ui.screens.home.HomeScreen
import com.example.movielab.ui.screens.library.LibraryScreen
import com.example.movielab.ui.screens.player.PlayerScreen
import com.example.movielab.ui.screens.search.SearchScreen
import com.example.movielab.ui.screens.source.SourceManagementScreen
import com.example.movielab.ui.theme.warmWhite

@Composable
fun AppNavigation() {
    // The same controller backs both the external route opener and the graph, and
    // rememberNavController keeps it across recompositions so the back stack is not reset.
    val navController = rememberNavController()

    // openInternal returns whether the route was accepted, so the caller can tell a rejected route
    // from a completed navigation.
    OperationActions(
        // Only routes known to OperationPositions are navigated to
        openInternal = { route ->
            if (!OperationPositions.routes.contains(route)) {
                // A rejected route returns without touching the controller, so the back stack
                // stays as it was.
                false
            } else {
                // launchSingleTop keeps a repeated request for the route already on top from
                // stacking a second copy of it.
                navController.navigate(route) { launchSingleTop = true }
                true
            }
        },
    ) {
        MovieLabNavHost(navController)
    }
}

@Composable
private fun MovieLabNavHost(navController: NavHostController) {
    NavHost(
        navController = navController,
        startDestination = "main",
    ) {
        // This is the start destination; every other route is pushed above it and popped back to
        // it.
        composable("main") {
            // A catalog title opens cross-source search prefilled with its title, category and
            // year, while the search button opens the same route with an empty title.
            MainTabsContainer(
                onTitleClick = { title ->
                    navController.navigate(
                        NavRoutes.createCrossSearchRoute(
                            title.title,
                            title.category,
                            title.year,
                        )
                    )
                },
                onSearchClick = { navController.navigate(NavRoutes.createCrossSearchRoute("")) },
                onHistoryClick = { navController.navigate("history") },
                onFavoriteClick = { navController.navigate("favorite") },
                onSourceManagementClick = { navController.navigate("source_management") },
            )
        }

        // Every argument is an optional query parameter defaulting to "", so the bare route and a
        // route carrying only some parameters both match.
        composable(
            route = "cross_search?title={title}&category={category}&year={year}",
            arguments = listOf(
                navArgument("title") {
                    type = NavType.StringType
                    defaultValue = ""
                },
                navArgument("category") {
                    type = NavType.StringType
                    defaultValue = ""
                },
                navArgument("year") {
                    type = NavType.StringType
                    defaultValue = ""
                },
            ),
        ) { backStackEntry ->
            val navTitle = backStackEntry.arguments?.getString("title") ?: ""
            // The ?: "" fallbacks cover a missing arguments bundle; with the declared defaults, an
            // omitted parameter already arrives as "".
            val navYear = backStackEntry.arguments?.getString("year") ?: ""
            val navCategory = backStackEntry.arguments?.getString("category") ?: ""

            // Picking a result goes straight to the player and skips the detail route; playUrl and
            // episodeName are not passed, so the player receives them empty.
            CrossSourceSearchScreen(
                title = navTitle,
                year = navYear,
                category = navCategory,
                onNavigateBack = { navController.popBackStack() },
                onSelectMovieForPlay = { sourceId, movieId, movieTitle ->
                    navController.navigate(
                        NavRoutes.createPlayerRoute(movieId, movieTitle, sourceId)
                    )
                },
            )
        }

        // movieId is a required path segment with no default, so a route without it does not match
        // this destination; sourceId is an optional query parameter.
        composable(
            route = "detail/{movieId}?sourceId={sourceId}",
            arguments = listOf(
                navArgument("movieId") { type = NavType.StringType },
                navArgument("sourceId") {
                    type = NavType.StringType
                    defaultValue = ""
                },
            ),
        ) { backStackEntry ->
            val movieId = backStackEntry.arguments?.getString("movieId") ?: ""
            val sourceId = backStackEntry.arguments?.getString("sourceId") ?: ""
            // onPlayEpisode forwards the sourceId this detail entry was opened with, not one from
            // the callback. onNavigateToDetail passes only the related id, so the new detail
            // entry, stacked above this one, gets an empty sourceId.
            MovieDetailScreen(
                movieId = movieId,
                sourceId = sourceId,
                onBack = { navController.popBackStack() },
                onPlayEpisode = { playMovieId, movieTitle, playUrl, episodeName ->
                    navController.navigate(
                        NavRoutes.createPlayerRoute(
                            playMovieId,
                            movieTitle,
                            sourceId,
                            playUrl,
                            episodeName,
                        )
                    )
                },
                onNavigateToDetail = { relatedId ->
                    navController.navigate(NavRoutes.createDetailRoute(relatedId))
                },
            )
        }

        // All five parameters are optional, so callers may fill any subset. For example, a route
        // built with only movieId and movieTitle yields empty sourceId, playUrl and episodeName
        // here.
        composable(
            route = "player?movieId={movieId}&movieTitle={movieTitle}&sourceId={sourceId}&playUrl={playUrl}&episodeName={episodeName}",
            arguments = listOf(
                navArgument("movieId") {
                    type = NavType.StringType
                    defaultValue = ""
                },
                navArgument("movieTitle") {
                    type = NavType.StringType
                    defaultValue = ""
                },
                navArgument("sourceId") {
                    type = NavType.StringType
                    defaultValue = ""
                },
                navArgument("playUrl") {
                    type = NavType.StringType
                    defaultValue = ""
                },
                navArgument("episodeName") {
                    type = NavType.StringType
                    defaultValue = ""
                },
            ),
        ) { backStackEntry ->
            val movieId = backStackEntry.arguments?.getString("movieId") ?: ""
            // Navigation has already decoded each argument that createPlayerRoute encoded.
            val movieTitle = backStackEntry.arguments?.getString("movieTitle") ?: ""
            val sourceId = backStackEntry.arguments?.getString("sourceId") ?: ""
            val playUrl = backStackEntry.arguments?.getString("playUrl") ?: ""
            val episodeName = backStackEntry.arguments?.getString("episodeName") ?: ""
            // Back pops this entry and returns to whichever screen pushed the player: cross-source
            // search, detail or history.
            PlayerScreen(
                movieId = movieId,
                movieTitle = movieTitle,
                sourceId = sourceId,
                playUrl = playUrl,
                episodeName = episodeName,
                onBack = { navController.popBackStack() },
            )
        }

        composable("source_management") {
            SourceManagementScreen(
                onBack = { navController.popBackStack() },
            )
        }

        composable("search") {
            // Here and in favorites, a clicked movie goes through the single-argument
            // createCrossSearchRoute overload, so it opens cross-source search rather than a
            // detail route.
            SearchScreen(
                onBack = { navController.popBackStack() },
                onMovieClick = { movie ->
                    navController.navigate(NavRoutes.createCrossSearchRoute(movie))
                },
            )
        }

        composable("history") {
            // The history player route names playUrl and episodeName but leaves sourceId out, so
            // the player receives an empty sourceId.
            HistoryScreen(
                onBack = { navController.popBackStack() },
                onPlayEpisode = { playMovieId, movieTitle, playUrl, episodeName ->
                    navController.navigate(
                        NavRoutes.createPlayerRoute(
                            playMovieId,
                            movieTitle,
                            playUrl = playUrl,
                            episodeName = episodeName,
                        )
                    )
                },
            )
        }

        composable("favorite") {
            FavoriteScreen(
                onBack = { navController.popBackStack() },
                onMovieClick = { movie ->
                    navController.navigate(NavRoutes.createCrossSearchRoute(movie))
                },
            )
        }
    }
}

/**
 * Hosts the four bottom tabs inside one navigation destination. It owns no controller and reaches
 * other routes only through its five callbacks.
 */
@Composable
private fun MainTabsContainer(
    onTitleClick: (CatalogTitle) -> Unit,
    onSearchClick: () -> Unit,
    onHistoryClick: () -> Unit,
    onFavoriteClick: () -> Unit,
    onSourceManagementClick: () -> Unit,
) {
    // The selected tab lives in composition state, not on the back stack, so switching tabs pushes
    // no entries and back presses are never spent undoing tab changes; it starts at RECOMMEND.
    var currentTab by remember { mutableStateOf(MainTab.RECOMMEND) }

    // The bottom bar writes the chosen tab back into currentTab, which recomposes the when below
    // with the new screen.
    Scaffold(
        bottomBar = {
            BottomNavBar(
                currentTab = currentTab,
                onTabSelected = { currentTab = it },
            )
        },
        containerColor = warmWhite,
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(warmWhite),
        ) {
            // Only the selected tab's screen is composed, and the others leave composition when
            // deselected. The three browsing tabs share the same movie, search and history
            // callbacks, while ABOUT instead gets the source management and favorite ones
            // alongside history.
            when (currentTab) {
                MainTab.RECOMMEND -> HomeScreen(
                    onNavigateToMovie = onTitleClick,
                    onNavigateToSearch = onSearchClick,
                    onNavigateToHistory = onHistoryClick,
                )

                MainTab.FILTER -> FilterScreen(
                    onNavigateToMovie = onTitleClick,
                    onNavigateToSearch = onSearchClick,
                    onNavigateToHistory = onHistoryClick,
                )

                MainTab.LIBRARY -> LibraryScreen(
                    onNavigateToMovie = onTitleClick,
                    onNavigateToSearch = onSearchClick,
                    onNavigateToHistory = onHistoryClick,
                )

                MainTab.ABOUT -> AboutScreen(
                    onNavigateToSourceManagement = onSourceManagementClick,
                    onNavigateToHistory = onHistoryClick,
                    onNavigateToFavorite = onFavoriteClick,
                )
            }
        }
    }
}

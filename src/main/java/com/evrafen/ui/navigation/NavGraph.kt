/*
 * Builds the app's single navigation graph: a Scaffold whose floating bottom bar shows only on the
 * three tab routes, around a NavHost that starts at the splash route and maps each string route to
 * a screen. Four view models are created once, outside the NavHost, and passed into several
 * destinations, so those screens share auth, subscription, home and search state. Streaming and
 * downloading first read the subscription status, then build a long "watch/..." route whose
 * free-text segments are Base64-encoded by encodeNavArg and decoded again by decodeNavArg in the
 * watch destination. The details and watch destinations each create their own keyed view model
 * from their route arguments.
 */
package com.evrafen.ui.navigation

import android.app.Application
import android.net.Uri
import android.util.Base64
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.evrafen.data.subscription.UserSubscriptionStatus
import com.evrafen.ui.screens.AuthLandingScreen
import com.evrafen.ui.screens.DetailsScreen
import com.evrafen.ui.screens.HomeScreen
import com.evrafen.ui.screens.LibraryScreen
import com.evrafen.ui.screens.LoginScreen
import com.evrafen.ui.screens.ProfileScreen
import com.evrafen.ui.screens.SearchScreen
import com.evrafen.ui.screens.SettingsScreen
import com.evrafen.ui.screens.SignUpScreen
import com.evrafen.ui.screens.SplashScreen
import com.evrafen.ui.screens.SubscriptionScreen
import com.evrafen.ui.screens.WatchScreen
import com.evrafen.ui.theme.CinemaRed
import com.evrafen.ui.theme.DarkBackground
import com.evrafen.ui.theme.DarkSurface
import com.evrafen.ui.theme.GlassBorder
import com.evrafen.ui.theme.TextMuted
import com.evrafen.ui.viewmodel.AuthViewModel
import com.evrafen.ui.viewmodel.DetailsViewModel
import com.evrafen.ui.viewmodel.DetailsViewModelFactory
import com.evrafen.ui.viewmodel.HomeViewModel
import com.evrafen.ui.viewmodel.SearchViewModel
import com.evrafen.ui.viewmodel.SubscriptionViewModel
import com.evrafen.ui.viewmodel.WatchViewModel
import com.evrafen.ui.viewmodel.WatchViewModelFactory

/**
 * Hosts every destination. The controller defaults to one remembered in this composition, and a
 * caller may pass its own, for example to drive navigation in a test.
 */
@Composable
fun MainAppNavigation(
    navController: NavHostController = rememberNavController()
) {
    val context = LocalContext.current
    // The Application is needed only by the details and watch view model factories further down.
    val applicationContext = context.applicationContext as Application
    // These are created outside the NavHost, so they belong to the enclosing owner and not to any
    // back stack entry. The same instances therefore survive moves between destinations.
    val homeViewModel: HomeViewModel = viewModel()
    val searchViewModel: SearchViewModel = viewModel()
    val authViewModel: AuthViewModel = viewModel()
    val subscriptionViewModel: SubscriptionViewModel = viewModel()

    // Observing the back stack as state recomposes this function, and so the bottom bar, on every
    // destination change.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // This is the route pattern, not the filled-in path; a details page reports
    // "details/{tmdbId}/{mediaType}".
    val currentRoute = navBackStackEntry?.destination?.route

    // Active routes containing bottom bar
    val bottomBarRoutes = listOf(Screen.Home.route, Screen.Search.route, Screen.Library.route)
    // Needs an exact match with one of the three tab routes; a null route (no destination yet)
    // hides the bar.
    val isBottomBarVisible = currentRoute in bottomBarRoutes

    Scaffold(
        bottomBar = {
            if (isBottomBarVisible) {
                // The "?: Screen.Home.route" fallback can't be reached here, since the bar is
                // shown only when currentRoute is one of the tab routes and so not null.
                ImmersiveBottomNavBar(
                    currentRoute = currentRoute ?: Screen.Home.route,
                    onNavigate = { route ->
                        if (route != currentRoute) {
                            // Only runs when a different tab is tapped; tapping the selected tab
                            // does nothing.
                            navController.navigate(route) {
                                // Everything above Home is popped and its state saved, so each tab
                                // keeps one stack. Example: from Search, tapping Library saves
                                // Search's stack, leaves Home then Library, and a later tap on
                                // Search restores it.
                                popUpTo(Screen.Home.route) {
                                    saveState = true
                                }
                                // Stops a second copy of the tab from being pushed when it is
                                // already on top.
                                launchSingleTop = true
                                // Brings back the state saved for the target tab by an earlier
                                // popUpTo with saveState.
                                restoreState = true
                            }
                        }
                    }
                )
            }
        },
        containerColor = DarkBackground
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = "splash",
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // Start destination; it hands over to Home when its screen reports that it is
            // finished.
            composable("splash") {
                SplashScreen(
                    onSplashFinished = {
                        navController.navigate(Screen.Home.route) {
                            // Removing the splash entry itself means Back from Home leaves the
                            // graph instead of showing the splash again.
                            popUpTo("splash") { inclusive = true }
                        }
                    }
                )
            }

            // Continuing as a guest pops Home and everything above it, including this screen, then
            // pushes a fresh Home.
            composable("auth_landing") {
                AuthLandingScreen(
                    viewModel = authViewModel,
                    onNavigateToLogin = { navController.navigate("login") },
                    onNavigateToSignUp = { navController.navigate("signup") },
                    onContinueAsGuest = { navController.navigate(Screen.Home.route) { popUpTo(Screen.Home.route) { inclusive = true } } }
                )
            }

            // Reaching the profile pops back to Home (kept), so Back from the profile returns to
            // Home and not to this form. Switching to sign-up replaces this entry instead of
            // stacking on it.
            composable("login") {
                LoginScreen(
                    authViewModel = authViewModel,
                    onNavigateToProfile = { navController.navigate("profile") { popUpTo(Screen.Home.route) { inclusive = false } } },
                    onNavigateToSignUp = { navController.navigate("signup") { popUpTo("login") { inclusive = true } } },
                    onBack = { navController.popBackStack() },
                    onSkip = { navController.navigate(Screen.Home.route) { popUpTo(Screen.Home.route) { inclusive = true } } }
                )
            }

            // Mirrors the login destination: the profile goes on top of Home, and switching to
            // login replaces this entry.
            composable("signup") {
                SignUpScreen(
                    authViewModel = authViewModel,
                    onNavigateToProfile = { navController.navigate("profile") { popUpTo(Screen.Home.route) { inclusive = false } } },
                    onNavigateToLogin = { navController.navigate("login") { popUpTo("signup") { inclusive = true } } },
                    onBack = { navController.popBackStack() },
                    onSkip = { navController.navigate(Screen.Home.route) { popUpTo(Screen.Home.route) { inclusive = true } } }
                )
            }

            // Logging out pushes the auth landing after popping everything above Home, so Home
            // stays underneath it.
            composable("profile") {
                ProfileScreen(
                    authViewModel = authViewModel,
                    subscriptionViewModel = subscriptionViewModel,
                    onBack = { navController.popBackStack() },
                    onSubscriptionNav = { navController.navigate("subscription") },
                    onWatchlistNav = { navController.navigate(Screen.Library.route) },
                    onSettingsNav = { navController.navigate("settings") },
                    onLogoutNav = { navController.navigate("auth_landing") { popUpTo(Screen.Home.route) } }
                )
            }

            // Home shares homeViewModel with the Library tab and feeds searchViewModel before
            // opening Search.
            composable(Screen.Home.route) {
                HomeScreen(
                    viewModel = homeViewModel,
                    onOpenDetails = { tmdbId, mediaType ->
                        navController.navigate("details/$tmdbId/$mediaType")
                    },
                    onStream = { item ->
                        val status = subscriptionViewModel.userStatus.value
                        if (status != UserSubscriptionStatus.ACTIVE) {
                            // Shows the notice and opens the subscription screen instead of
                            // playback.
                            android.widget.Toast.makeText(context, "₹29 Premium Subscription required to stream", android.widget.Toast.LENGTH_LONG).show()
                            navController.navigate("subscription")
                        } else {
                            // Each free-text field becomes one route segment: Base64 text, or
                            // "none" when null or blank.
                            val safeTitle = encodeNavArg(item.displayTitle)
                            val safePoster = encodeNavArg(item.posterPath)
                            val safeBackdrop = encodeNavArg(item.backdropPath)
                            val safeRel = encodeNavArg(item.displayDate)
                            val safeOv = encodeNavArg(item.overview)
                            // Fills the twelve path segments of the watch route in order. Rating
                            // is inserted raw, season and episode are fixed at 1 and 1, and the
                            // trailer is "none". With no query string, autoDownload falls back to
                            // false and both local paths to null.
                            val path = "watch/${item.id}/${item.resolvedMediaType}/$safeTitle/$safePoster/$safeBackdrop/${item.ratingScore}/$safeRel/$safeOv/1/1/none"
                            navController.navigate(path)
                        }
                    },
                    onSearch = { query ->
                        if (!query.isNullOrBlank()) {
                            // A blank query is not passed on, so Search opens with whatever query
                            // searchViewModel already holds.
                            searchViewModel.onQueryChanged(query)
                        }
                        navController.navigate(Screen.Search.route)
                    },
                    onSettings = {
                        navController.navigate("settings")
                    },
                    onSubscription = {
                        navController.navigate("subscription")
                    },
                    onProfile = {
                        if (authViewModel.currentUser.value != null) {
                            // Checked at tap time: a signed-in user goes to the profile, anyone
                            // else goes to the auth landing.
                            navController.navigate("profile")
                        } else {
                            navController.navigate("auth_landing")
                        }
                    },
                    onStreamEntity = { item ->
                        val status = subscriptionViewModel.userStatus.value
                        if (status != UserSubscriptionStatus.ACTIVE) {
                            // Same subscription check as onStream above, for saved entities.
                            android.widget.Toast.makeText(context, "₹29 Premium Subscription required to stream", android.widget.Toast.LENGTH_LONG).show()
                            navController.navigate("subscription")
                        } else {
                            // Same encoding as onStream above, but from the entity's own fields.
                            val safeTitle = encodeNavArg(item.title)
                            val safePoster = encodeNavArg(item.posterPath)
                            val safeBackdrop = encodeNavArg(item.backdropPath)
                            val safeRel = encodeNavArg(item.releaseDate)
                            val safeOv = encodeNavArg(item.overview)
                            // Uses the entity's last watched season and episode, so playback
                            // resumes there instead of at 1 and 1.
                            val path = "watch/${item.tmdbId}/${item.mediaType}/$safeTitle/$safePoster/$safeBackdrop/${item.voteAverage}/$safeRel/$safeOv/${item.lastWatchedSeason}/${item.lastWatchedEpisode}/none"
                            navController.navigate(path)
                        }
                    }
                )
            }

            // Gets the shared subscription and auth view models, so a purchase made here shows up
            // wherever userStatus is read.
            composable("subscription") {
                SubscriptionScreen(
                    viewModel = subscriptionViewModel,
                    authViewModel = authViewModel,
                    onBack = { navController.popBackStack() },
                    onNavigateToAuth = { navController.navigate("auth_landing") }
                )
            }

            // Uses the shared searchViewModel, which may already hold a query set from Home.
            composable(Screen.Search.route) {
                SearchScreen(
                    viewModel = searchViewModel,
                    onOpenDetails = { tmdbId, mediaType ->
                        navController.navigate("details/$tmdbId/$mediaType")
                    }
                )
            }

            // Shares homeViewModel with Home. Playing a download goes straight to the watch route
            // without reading the subscription status. It passes rating 0.0 and "none" for release
            // date, overview and trailer, and puts the encoded file and subtitle paths in query
            // parameters.
            composable(Screen.Library.route) {
                LibraryScreen(
                    viewModel = homeViewModel,
                    onOpenDetails = { tmdbId, mediaType ->
                        navController.navigate("details/$tmdbId/$mediaType")
                    },
                    onDownloadWatch = { task ->
                        val safeTitle = encodeNavArg(task.title)
                        val safePoster = encodeNavArg(task.posterPath)
                        val safeBackdrop = encodeNavArg(task.backdropPath)
                        val safeFilePath = encodeNavArg(task.filePath)
                        val safeSubPath = encodeNavArg(task.subtitlePath)
                        val watchPathUrl = "watch/${task.tmdbId}/${task.mediaType}/$safeTitle/$safePoster/$safeBackdrop/0.0/none/none/${task.seasonNumber}/${task.episodeNumber}/none?autoDownload=false&localFilePath=$safeFilePath&localSubtitlePath=$safeSubPath"
                        navController.navigate(watchPathUrl)
                    },
                    onStreamEntity = { item ->
                        val status = subscriptionViewModel.userStatus.value
                        if (status != UserSubscriptionStatus.ACTIVE) {
                            // Same subscription check as on Home, for library entities.
                            android.widget.Toast.makeText(context, "₹29 Premium Subscription required to stream", android.widget.Toast.LENGTH_LONG).show()
                            navController.navigate("subscription")
                        } else {
                            // Encoded the same way as Home's onStreamEntity.
                            val safeTitle = encodeNavArg(item.title)
                            val safePoster = encodeNavArg(item.posterPath)
                            val safeBackdrop = encodeNavArg(item.backdropPath)
                            val safeRel = encodeNavArg(item.releaseDate)
                            val safeOv = encodeNavArg(item.overview)
                            val path = "watch/${item.tmdbId}/${item.mediaType}/$safeTitle/$safePoster/$safeBackdrop/${item.voteAverage}/$safeRel/$safeOv/${item.lastWatchedSeason}/${item.lastWatchedEpisode}/none"
                            // Resumes at the entity's last watched season and episode, as on Home.
                            navController.navigate(path)
                        }
                    }
                )
            }

            // Logout here behaves as on the profile screen: Home is kept under the auth landing.
            composable("settings") {
                SettingsScreen(
                    onBack = { navController.popBackStack() },
                    onLogoutNav = { navController.navigate("auth_landing") { popUpTo(Screen.Home.route) } }
                )
            }

            // The id is declared as a Long, so a non-numeric id segment won't match this route.
            composable(
                route = "details/{tmdbId}/{mediaType}",
                arguments = listOf(
                    navArgument("tmdbId") { type = NavType.LongType },
                    navArgument("mediaType") { type = NavType.StringType }
                )
            ) { backStackEntry ->
                val tmdbId = backStackEntry.arguments?.getLong("tmdbId") ?: 0L
                // The "movie" fallback is used only when the entry has no arguments at all.
                val mediaType = backStackEntry.arguments?.getString("mediaType") ?: "movie"

                // Created inside this entry, so the view model belongs to it and is cleared when
                // the entry is popped. The key names it by id and type, for example
                // "details_550_movie".
                val detailsViewModel: DetailsViewModel = viewModel(
                    key = "details_${tmdbId}_$mediaType",
                    factory = DetailsViewModelFactory(applicationContext, tmdbId, mediaType)
                )

                DetailsScreen(
                    viewModel = detailsViewModel,
                    onBack = { navController.popBackStack() },
                    onStream = { details, season, episode ->
                        val status = subscriptionViewModel.userStatus.value
                        if (status != UserSubscriptionStatus.ACTIVE) {
                            // The same status check as for streaming, with download wording.
                            android.widget.Toast.makeText(context, "₹29 Premium Subscription required to stream", android.widget.Toast.LENGTH_LONG).show()
                            navController.navigate("subscription")
                        } else {
                            val safeTitle = encodeNavArg(details.title)
                            val safePoster = encodeNavArg(details.posterPath)
                            val safeBackdrop = encodeNavArg(details.backdropPath)
                            val safeRel = encodeNavArg(details.releaseDate)
                            val safeOv = encodeNavArg(details.overview)
                            // A missing or blank trailer key becomes the "none" sentinel; a real
                            // key goes into the route unencoded.
                            val trailerKey = details.trailer?.key?.takeIf { it.isNotBlank() } ?: "none"

                            // Same layout as the other watch paths, with the chosen season and
                            // episode and an explicit autoDownload=false.
                            val path = "watch/${details.id}/${details.mediaType}/$safeTitle/$safePoster/$safeBackdrop/${details.voteAverage}/$safeRel/$safeOv/$season/$episode/$trailerKey?autoDownload=false"
                            navController.navigate(path)
                        }
                    },
                    onOpenDetails = { nextTmdbId, nextMediaType ->
                        navController.navigate("details/$nextTmdbId/$nextMediaType")
                    },
                    onDownload = { details, season, episode ->
                        val status = subscriptionViewModel.userStatus.value
                        if (status != UserSubscriptionStatus.ACTIVE) {
                            // Downloads need an ACTIVE status too; anything else shows this notice
                            // and opens the subscription screen.
                            android.widget.Toast.makeText(context, "₹29 Premium Subscription required to download", android.widget.Toast.LENGTH_LONG).show()
                            navController.navigate("subscription")
                        } else {
                            val safeTitle = encodeNavArg(details.title)
                            val safePoster = encodeNavArg(details.posterPath)
                            val safeBackdrop = encodeNavArg(details.backdropPath)
                            val safeRel = encodeNavArg(details.releaseDate)
                            val safeOv = encodeNavArg(details.overview)
                            val trailerKey = details.trailer?.key?.takeIf { it.isNotBlank() } ?: "none"

                            // Same path as streaming except autoDownload=true, which asks the
                            // watch destination to start a download.
                            val path = "watch/${details.id}/${details.mediaType}/$safeTitle/$safePoster/$safeBackdrop/${details.voteAverage}/$safeRel/$safeOv/$season/$episode/$trailerKey?autoDownload=true"
                            navController.navigate(path)
                        }
                    }
                )
            }

            // Eleven required path segments followed by three optional query parameters; every
            // caller must supply the segments in exactly this order. voteAverage is declared as a
            // Float, so a value such as 7.5 from a Double parses.
            composable(
                route = "watch/{tmdbId}/{mediaType}/{title}/{posterPath}/{backdropPath}/{voteAverage}/{releaseDate}/{overview}/{season}/{episode}/{trailerKey}?autoDownload={autoDownload}&localFilePath={localFilePath}&localSubtitlePath={localSubtitlePath}",
                arguments = listOf(
                    navArgument("tmdbId") { type = NavType.LongType },
                    navArgument("mediaType") { type = NavType.StringType },
                    navArgument("title") { type = NavType.StringType },
                    navArgument("posterPath") { type = NavType.StringType },
                    navArgument("backdropPath") { type = NavType.StringType },
                    navArgument("voteAverage") { type = NavType.FloatType },
                    navArgument("releaseDate") { type = NavType.StringType },
                    navArgument("overview") { type = NavType.StringType },
                    navArgument("season") { type = NavType.IntType },
                    navArgument("episode") { type = NavType.IntType },
                    navArgument("trailerKey") { type = NavType.StringType },
                    navArgument("autoDownload") { 
                        // An absent autoDownload query parameter reads as false.
                        type = NavType.BoolType
                        defaultValue = false
                    },
                    navArgument("localFilePath") {
                        // Only the download player sends this, so other callers leave it null.
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    },
                    navArgument("localSubtitlePath") {
                        // Same as localFilePath: absent unless a downloaded subtitle path was
                        // passed.
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    }
                )
            ) { backStackEntry ->
                val tmdbId = backStackEntry.arguments?.getLong("tmdbId") ?: 0L
                val mediaType = backStackEntry.arguments?.getString("mediaType") ?: "movie"
                
                val rawTitle = backStackEntry.arguments?.getString("title")
                // A "none" or blank segment decodes to "", so the title may be empty but is never
                // null.
                val title = decodeNavArg(rawTitle)

                val rawPoster = backStackEntry.arguments?.getString("posterPath")
                // Turns the empty string from a "none" segment into null, meaning no poster.
                val posterPath = decodeNavArg(rawPoster).takeIf { it.isNotBlank() }

                val rawBackdrop = backStackEntry.arguments?.getString("backdropPath")
                // Same rule as the poster: no backdrop becomes null.
                val backdropPath = decodeNavArg(rawBackdrop).takeIf { it.isNotBlank() }

                // Widening a Float adds binary noise; 7.3f becomes 7.300000190734863.
                val voteAverage = backStackEntry.arguments?.getFloat("voteAverage")?.toDouble() ?: 0.0
                
                val rawRel = backStackEntry.arguments?.getString("releaseDate")
                // Release date stays a plain String, "" when it was sent as "none".
                val releaseDate = decodeNavArg(rawRel)

                val rawOv = backStackEntry.arguments?.getString("overview")
                val overview = decodeNavArg(rawOv)

                // The fallback of 1 applies only when the entry has no arguments; a present bundle
                // returns the parsed int.
                val season = backStackEntry.arguments?.getInt("season") ?: 1
                val episode = backStackEntry.arguments?.getInt("episode") ?: 1
                
                val trailerKeyVal = backStackEntry.arguments?.getString("trailerKey")
                // Maps the "none" sentinel and blank keys back to null.
                val trailerKey = trailerKeyVal?.takeIf { it != "none" && it.isNotBlank() }

                // False unless the details download action passed autoDownload=true.
                val autoDownload = backStackEntry.arguments?.getBoolean("autoDownload") ?: false

                val localFilePathArg = backStackEntry.arguments?.getString("localFilePath")
                // A missing query argument is null, decodes to "", then becomes null here, so only
                // real paths pass through.
                val localFilePath = decodeNavArg(localFilePathArg).takeIf { it.isNotBlank() }

                val localSubtitlePathArg = backStackEntry.arguments?.getString("localSubtitlePath")
                // Same null handling as the file path.
                val localSubtitlePath = decodeNavArg(localSubtitlePathArg).takeIf { it.isNotBlank() }

                // Separates players for different episodes, download modes and local playback.
                // Example: movie 550, season 1, episode 1, streaming gives
                // "watch_550_movie_1_1_false_false".
                val uniqueKey = "watch_${tmdbId}_${mediaType}_${season}_${episode}_${autoDownload}_${localFilePath != null}"

                // Every decoded argument goes to the factory in the order it expects; the view
                // model is scoped to this back stack entry.
                val watchViewModel: WatchViewModel = viewModel(
                    key = uniqueKey,
                    factory = WatchViewModelFactory(
                        applicationContext, tmdbId, mediaType, title, posterPath, backdropPath, voteAverage, releaseDate, overview, season, episode, trailerKey, autoDownload, localFilePath, localSubtitlePath
                    )
                )

                // Back pops the player; the subscription screen is pushed on top, so Back from it
                // returns here.
                WatchScreen(
                    viewModel = watchViewModel,
                    onBack = { navController.popBackStack() },
                    onShowSubscription = { navController.navigate("subscription") }
                )
            }
        }
    }
}

/**
 * Encodes a value as one route segment: URL-safe Base64, or "none" for a null or blank value.
 */
private fun encodeNavArg(value: String?): String {
    // The "none" sentinel is what decodeNavArg and the watch destination treat as absent.
    if (value.isNullOrBlank()) return "none"
    // Use Base64 encoding so that forward slashes and other special URL chars are fully escaped, preventing routing breaks
    return Base64.encodeToString(
        value.toByteArray(),
        Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE
    )
}

/**
 * Reverses encodeNavArg: null, blank and "none" give "". Anything else is decoded as URL-safe,
 * unpadded Base64 and turned into a String as UTF-8.
 */
private fun decodeNavArg(value: String?): String {
    if (value.isNullOrBlank() || value == "none") return ""
    return try {
        String(
            Base64.decode(value, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
        )
    } catch (e: Exception) {
        // Reached when Base64 decoding throws. Percent-decoding is tried next, and the raw text is
        // returned if that fails too.
        try {
            Uri.decode(value)
        } catch (e2: Exception) {
            value
        }
    }
}

/**
 * Draws the three tabs Home, Search and Library. A tab is selected only when its route equals
 * currentRoute exactly, and a tap passes its route to onNavigate.
 */
@Composable
private fun ImmersiveBottomNavBar(
    currentRoute: String?,
    onNavigate: (String) -> Unit
) {
    // Floating rounded pill layout for bottom navigation
    val screens = listOf(Screen.Home, Screen.Search, Screen.Library)
    
    // The outer box keeps the pill clear of the system navigation bar and inset from the screen
    // edges.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 12.dp)
    ) {
        // A 64dp rounded, bordered surface with its tabs spaced evenly across the width.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(DarkSurface.copy(alpha = 0.95f))
                .border(1.dp, GlassBorder, RoundedCornerShape(24.dp))
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each tab gets the test tag "nav_tab_" plus its route, for example "nav_tab_"
            // followed by Screen.Home.route.
            screens.forEach { screen ->
                val isSelected = currentRoute == screen.route
                
                // Clipping before clickable keeps the ripple inside the rounded tab shape.
                Column(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { onNavigate(screen.route) }
                        .padding(horizontal = 16.dp, vertical = 6.dp)
                        .testTag("nav_tab_${screen.route}"),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Tinted CinemaRed when selected and TextMuted otherwise; the screen title
                    // doubles as its content description.
                    Icon(
                        imageVector = screen.icon,
                        contentDescription = screen.title,
                        modifier = Modifier.size(22.dp),
                        tint = if (isSelected) CinemaRed else TextMuted
                    )
                    // The label repeats the selection colours and is drawn heavier when selected.
                    Text(
                        text = screen.title.uppercase(),
                        color = if (isSelected) CinemaRed else TextMuted,
                        fontSize = 10.sp,
                        fontWeight = if (isSelected) FontWeight.ExtraBold else FontWeight.SemiBold,
                        letterSpacing = 0.5.sp
                    )
                }
            }
        }
    }
}

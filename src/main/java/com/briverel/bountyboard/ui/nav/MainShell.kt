package com.briverel.bountyboard.ui.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.briverel.bountyboard.di.LocalAppContainer
import com.briverel.bountyboard.ui.components.BBAvatar
import com.briverel.bountyboard.ui.components.DiamondBrand
import com.briverel.bountyboard.ui.components.Hairline
import com.briverel.bountyboard.ui.screens.AdminAuditScreen
import com.briverel.bountyboard.ui.screens.AdminCustomersScreen
import com.briverel.bountyboard.ui.screens.AdminSettingsScreen
import com.briverel.bountyboard.ui.screens.AdminStatusScreen
import com.briverel.bountyboard.ui.screens.AdminUsersScreen
import com.briverel.bountyboard.ui.screens.BoardScreen
import com.briverel.bountyboard.ui.screens.ConsultantBoardScreen
import com.briverel.bountyboard.ui.screens.ConsultantMetricsScreen
import com.briverel.bountyboard.ui.screens.ConversationScreen
import com.briverel.bountyboard.ui.screens.CustomerEditScreen
import com.briverel.bountyboard.ui.screens.DevMetricsScreen
import com.briverel.bountyboard.ui.screens.LeaderboardScreen
import com.briverel.bountyboard.ui.screens.MessagesScreen
import com.briverel.bountyboard.ui.screens.MyTasksScreen
import com.briverel.bountyboard.ui.screens.NotificationsScreen
import com.briverel.bountyboard.ui.screens.PoolScreen
import com.briverel.bountyboard.ui.screens.ProfileScreen
import com.briverel.bountyboard.ui.screens.PublicProfileScreen
import com.briverel.bountyboard.ui.screens.ReviewsScreen
import com.briverel.bountyboard.ui.screens.TaskDetailScreen
import com.briverel.bountyboard.ui.theme.BB
import kotlinx.coroutines.launch

/** Top-level destinations; the drawer swipe gesture is only enabled on these. */
private val topLevelRoutes = setOf(
    "board", "my_tasks", "dev_metrics", "leaderboard",
    "consultant_board", "reviews", "pool", "consultant_metrics",
    "admin_users", "admin_customers", "admin_settings", "admin_audit",
    "admin_status", "messages", "notifications", "profile",
)

/**
 * The authenticated application frame: navigation drawer, top bar and the routed [MainNavHost].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainShell() {
    val container = LocalAppContainer.current
    // The factory is only used when no ShellViewModel exists yet for this owner; later calls
    // return the existing instance.
    val shellVm: ShellViewModel = viewModel(factory = viewModelFactory { initializer { ShellViewModel(container) } })
    val user by container.session.user.collectAsStateWithLifecycle()
    // "light" is used until the stored theme is read, so the dark-mode icon shows first.
    val themeId by container.settings.theme.collectAsStateWithLifecycle(initialValue = "light")
    val unread by shellVm.unread.collectAsStateWithLifecycle()

    val nav = rememberNavController()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val backStack by nav.currentBackStackEntryAsState()
    // Before the back stack has an entry, the shell behaves as if on "board", even for admins
    // whose start destination is "admin_users".
    val currentRoute = backStack?.destination?.route ?: "board"
    // The route without its path arguments (e.g. "task/{id}" -> "task").
    val routeBase = currentRoute.substringBefore("/")
    // Child routes reduce to a base that is not in topLevelRoutes (for example "task/{id}" gives
    // "task"), so they get a back arrow and no drawer swipe.
    val isTopLevel = routeBase in topLevelRoutes
    val sections = navSectionsFor(user)

    val colors = BB.colors

    // Push scheduling and the live service follow the viewer's push preference (default on).
    val pushEnabled by container.settings.pushEnabled.collectAsStateWithLifecycle(initialValue = true)
    // Reruns on every change of the preference. Until the stored value is read, the initial true
    // applies, so push and the live service can start before a stored "off" arrives and cancels
    // them.
    LaunchedEffect(pushEnabled) {
        if (pushEnabled) {
            container.schedulePush()
            container.startLiveService()
        } else {
            container.cancelPush()
            container.stopLiveService()
        }
    }

    // Connect the realtime client and refresh the unread count whenever a notification arrives.
    DisposableEffect(Unit) {
        // Keyed on Unit, so connect runs once, when the shell first enters composition.
        container.live.connect()
        onDispose { }
    }
    // Runs for as long as the shell is composed. Every emitted notification triggers a refresh,
    // whatever its content.
    LaunchedEffect(Unit) {
        container.live.notifications.collect {
            shellVm.refreshUnread()
        }
    }

    // A pending deep link is navigated to once, then cleared.
    val pendingDeepLink by container.pendingDeepLink.collectAsStateWithLifecycle()
    // Keyed on the link value, so each new pending link runs this once; a null value means nothing
    // is pending.
    LaunchedEffect(pendingDeepLink) {
        val link = pendingDeepLink ?: return@LaunchedEffect
        // A route that no destination matches throws from navigate; runCatching swallows that, so
        // the link is consumed on the next line whether or not navigation succeeded.
        runCatching { nav.navigate(link) }
        container.consumeDeepLink()
    }

    // popUpTo with saveState and restoreState gives each top-level destination its own saved back
    // stack, so returning to one restores where it was left. launchSingleTop stops reselecting the
    // current destination from pushing a duplicate. The pop target is the graph's start
    // destination, which differs for admins and others.
    fun navigateTop(route: String) {
        nav.navigate(route) {
            // Top-level destinations replace one another rather than stacking.
            popUpTo(nav.graph.startDestinationId) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(Modifier.width(280.dp), drawerContainerColor = colors.surface2) {
                // Selecting an item starts closing the drawer without waiting, and navigation
                // happens at once. Log out also cancels push and stops the live service directly,
                // whatever the push preference is.
                DrawerContent(
                    sections = sections,
                    currentRoute = routeBase,
                    onSelect = { route ->
                        scope.launch { drawerState.close() }
                        navigateTop(route)
                    },
                    onLogout = { container.logout(); container.cancelPush(); container.stopLiveService() },
                )
            }
        },
        // Swipe-to-open is only enabled on top-level destinations.
        gesturesEnabled = isTopLevel,
    ) {
        // The navigation icon follows isTopLevel: it opens the drawer on top-level routes and pops
        // the back stack everywhere else.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(titleFor(routeBase), color = colors.text, fontWeight = FontWeight.Bold) },
                    navigationIcon = {
                        IconButton(
                            onClick = {
                                if (isTopLevel) scope.launch { drawerState.open() } else nav.popBackStack()
                            },
                        ) {
                            Icon(
                                if (isTopLevel) Icons.Outlined.Menu else Icons.AutoMirrored.Outlined.ArrowBack,
                                null,
                                tint = colors.text
                            )
                        }
                    },
                    actions = {
                        IconButton(onClick = { shellVm.toggleTheme(themeId) }) {
                            // The icon shows the mode a tap switches to. The current theme id is
                            // passed so the toggle flips from it.
                            Icon(if (themeId == "dark") Icons.Outlined.LightMode else Icons.Outlined.DarkMode, null, tint = colors.text)
                        }
                        IconButton(onClick = { navigateTop("notifications") }) {
                            // The badge is hidden when unread is zero or less. Counts above 99 are
                            // capped in the label, so 150 shows "99+".
                            BadgedBox(
                                badge = {
                                    if (unread > 0) Badge(
                                        containerColor = colors.accent,
                                    ) { Text(if (unread > 99) "99+" else "$unread") }
                                }
                            ) {
                                Icon(Icons.Outlined.Notifications, null, tint = colors.text)
                            }
                        }
                    },
                )
            },
            containerColor = colors.bg,
        ) { innerPadding ->
            Box(Modifier.padding(innerPadding)) {
                // A null user or any non-admin role starts at "board"; only role "admin" starts at
                // "admin_users".
                MainNavHost(
                    navController = nav,
                    startDestination = if (user?.role == "admin") "admin_users" else "board",
                    onUnreadChanged = shellVm::refreshUnread,
                )
            }
        }
    }
}


/**
 * The drawer body: branded header, the viewer, the sections for the viewer and log out.
 */
@Composable
private fun DrawerContent(
    sections: List<NavSection>,
    currentRoute: String,
    onSelect: (String) -> Unit,
    onLogout: () -> Unit,
) {
    val container = LocalAppContainer.current
    val user by container.session.user.collectAsStateWithLifecycle()
    val colors = BB.colors
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp)
            .verticalScroll(rememberScrollState())
    ) {
        Spacer(Modifier.height(20.dp))
        DiamondBrand("Bounty Board")
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With no user, the avatar and the name line get an empty name.
            BBAvatar(name = user?.name ?: "", fileId = user?.avatarFileId, size = 40.dp)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(
                    user?.name ?: "",
                    color = colors.text,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                )
                Text(user?.roleLabel() ?: "", color = colors.muted, style = MaterialTheme.typography.labelSmall)
            }
        }
        Spacer(Modifier.height(16.dp))
        Hairline()
        Spacer(Modifier.height(12.dp))
        // Titles are shown uppercased. An item is highlighted only when its route equals the base
        // route, so child screens such as "task" highlight nothing.
        sections.forEach { section ->
            Text(
                section.title.uppercase(),
                modifier = Modifier.padding(vertical = 8.dp),
                color = colors.muted,
                style = MaterialTheme.typography.labelSmall,
            )
            section.dests.forEach { dest ->
                DrawerItem(
                    dest = dest,
                    selected = dest.route == currentRoute,
                    onClick = { onSelect(dest.route) },
                )
            }
            Spacer(Modifier.height(8.dp))
        }
        Hairline()
        Spacer(Modifier.height(8.dp))
        DrawerItemRaw(
            icon = Icons.Outlined.Logout,
            label = "Log out",
            selected = false,
            onClick = onLogout,
        )
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun DrawerItem(
    dest: NavDest,
    selected: Boolean,
    onClick: () -> Unit,
) {
    DrawerItemRaw(dest.icon, dest.label, selected, onClick)
}

@Composable
private fun DrawerItemRaw(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = BB.colors
    // The corner radius comes from the theme's colors object, so the row shape follows the active
    // theme.
    val shape = RoundedCornerShape(colors.radius.dp)
    val bg = if (selected) colors.surface else Color.Transparent
    val tint = if (selected) colors.accent else colors.muted
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(bg)
            .then(if (selected) Modifier.padding(start = 0.dp) else Modifier)
            .clickableRow(onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Selected rows draw a 3 dp bar plus a 9 dp spacer, and unselected rows a 12 dp spacer, so
        // 3 + 9 = 12 keeps every icon at the same horizontal offset.
        if (selected) {
            Box(Modifier.width(3.dp).height(20.dp).background(colors.accent))
            Spacer(Modifier.width(9.dp))
        } else {
            Spacer(Modifier.width(12.dp))
        }
        Icon(icon, null, Modifier.size(20.dp), tint = tint)
        Spacer(Modifier.width(12.dp))
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = if (selected) colors.text else colors.text.copy(alpha = 0.8f),
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

private fun Modifier.clickableRow(onClick: () -> Unit): Modifier = clickable(onClick = onClick)

/** Top bar title for a route without its path arguments. */
private fun titleFor(route: String): String = when (route) {
    "customer_edit" -> "Project"
    "public_profile", "profile" -> "Profile"
    "leaderboard" -> "Leaderboard"
    "dev_metrics", "consultant_metrics" -> "Metrics"
    "consultant_board" -> "Atomization Board"
    "my_tasks" -> "My Tasks"
    "messages" -> "Messages"
    "admin_status" -> "Service Status"
    "admin_audit" -> "Audit Log"
    "admin_users" -> "Users"
    "admin_customers" -> "Projects"
    "pool" -> "Developer Pool"
    "task" -> "Task"
    "board" -> "Bounty Board"
    "conversation" -> "Conversation"
    "reviews" -> "Reviews"
    "notifications" -> "Notifications"
    "admin_settings" -> "Settings"
    else -> "Bounty Board"
}

@Composable
private fun MainNavHost(
    navController: NavHostController,
    startDestination: String,
    onUnreadChanged: () -> Unit,
) {
    // Remembered per controller, so screens receive the same lambda instances across
    // recompositions.
    val openTask = remember(navController) { { id: String -> navController.navigate(Routes.task(id)) } }
    val openProfile = remember(navController) { { id: String -> navController.navigate(Routes.publicProfile(id)) } }
    val openConversation = remember(navController) { { id: String -> navController.navigate(Routes.conversation(id)) } }

    NavHost(navController, startDestination) {
        composable("board") { BoardScreen(onOpenTask = openTask) }
        composable("my_tasks") { MyTasksScreen(onOpenTask = openTask) }
        composable("dev_metrics") { DevMetricsScreen() }
        composable("leaderboard") { LeaderboardScreen(onOpenProfile = openProfile) }
        composable("consultant_board") { ConsultantBoardScreen(onOpenTask = openTask) }
        composable("reviews") { ReviewsScreen(onOpenTask = openTask) }
        composable("pool") { PoolScreen(onOpenProfile = openProfile) }
        composable("consultant_metrics") { ConsultantMetricsScreen() }
        composable("admin_users") { AdminUsersScreen(onOpenProfile = openProfile) }
        composable("admin_customers") {
            // This route string is built inline and has to match the "customer_edit/{id}" pattern
            // declared below.
            AdminCustomersScreen(onEdit = { id -> navController.navigate("customer_edit/$id") })
        }
        // For this and the other routes that take an id, a missing "id" argument reaches the
        // screen as an empty string.
        composable(
            "customer_edit/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) { entry ->
            CustomerEditScreen(
                id = entry.arguments?.getString("id").orEmpty(),
                onDone = { navController.popBackStack() },
            )
        }
        composable("admin_settings") { AdminSettingsScreen() }
        composable("admin_audit") { AdminAuditScreen() }
        composable("admin_status") { AdminStatusScreen() }
        composable("messages") { MessagesScreen(onOpenConversation = openConversation) }
        composable(
            "conversation/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) { entry ->
            ConversationScreen(
                id = entry.arguments?.getString("id").orEmpty(),
                onOpenProfile = openProfile,
            )
        }
        composable("notifications") {
            NotificationsScreen(
                onOpenLink = { link -> handleNotificationLink(link, openTask, navController) },
                onUnreadChanged = onUnreadChanged,
            )
        }
        composable("profile") { ProfileScreen() }
        composable(
            "public_profile/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) { entry ->
            PublicProfileScreen(
                id = entry.arguments?.getString("id").orEmpty(),
                onMessage = openConversation,
            )
        }
        composable(
            "task/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) { entry ->
            TaskDetailScreen(
                id = entry.arguments?.getString("id").orEmpty(),
                onBack = { navController.popBackStack() },
                onOpenProfile = openProfile,
            )
        }
    }
}

/** Routes a notification link ("tasks/…", "board", "conversations/…") to its screen. */
private fun handleNotificationLink(
    link: String,
    openTask: (String) -> Unit,
    navController: NavHostController,
) {
    // Leading and trailing slashes are stripped first, so "/tasks/42/" opens task "42". A bare
    // "tasks/" passes an empty id, and links matching none of the three forms are ignored.
    val clean = link.trim('/')
    if (clean.startsWith("tasks/")) {
        openTask(clean.removePrefix("tasks/"))
    } else if (clean == "board") {
        // This is a plain navigate, not navigateTop, so it pushes "board" on top of the current
        // stack.
        navController.navigate("board")
    } else if (clean.startsWith("conversations/")) {
        navController.navigate(Routes.conversation(clean.removePrefix("conversations/")))
    }
}

private fun unusedPadding(): PaddingValues = PaddingValues(0.dp)

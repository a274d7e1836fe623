/*
 * Builds the signed-in app frame: a modal drawer whose sections depend on the user's roles, a top
 * bar, and a NavHost that holds every screen. MainShell collects the session user, theme, push
 * preference, unread count and pending deep link. Its effects start or stop push and the live
 * service, connect the realtime client, refresh the unread count on each live notification, and
 * open a pending deep link once the graph exists. The current route, cut at its first slash,
 * decides the title, the highlighted drawer item, whether swipe gestures work, and whether the
 * navigation icon opens the drawer or pops back. Drawer picks and the bell go through navigateTop,
 * which keeps one top-level destination above the start destination. Detail routes (task, public
 * profile, conversation, customer edit) stack on top of it and pop back.
 */
package com.briverel.bountyboard.ui.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.automirrored.outlined.Assignment
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.MonitorHeart
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.RateReview
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.ViewKanban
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
import com.briverel.bountyboard.data.model.User
import com.briverel.bountyboard.ui.admin.AdminAuditScreen
import com.briverel.bountyboard.ui.admin.AdminCustomersScreen
import com.briverel.bountyboard.ui.admin.AdminServiceStatusScreen
import com.briverel.bountyboard.ui.admin.AdminSettingsScreen
import com.briverel.bountyboard.ui.admin.AdminUsersScreen
import com.briverel.bountyboard.ui.admin.CustomerEditScreen
import com.briverel.bountyboard.ui.consultant.ConsultantBoardScreen
import com.briverel.bountyboard.ui.consultant.ConsultantMetricsScreen
import com.briverel.bountyboard.ui.consultant.PoolScreen
import com.briverel.bountyboard.ui.consultant.ReviewsScreen
import com.briverel.bountyboard.ui.developer.BoardScreen
import com.briverel.bountyboard.ui.developer.DeveloperMetricsScreen
import com.briverel.bountyboard.ui.developer.LeaderboardScreen
import com.briverel.bountyboard.ui.developer.MyTasksScreen
import com.briverel.bountyboard.ui.messaging.ConversationScreen
import com.briverel.bountyboard.ui.messaging.MessagesScreen
import com.briverel.bountyboard.ui.profile.ProfileScreen
import com.briverel.bountyboard.ui.profile.PublicProfileScreen
import com.briverel.bountyboard.ui.shared.NotificationsScreen
import com.briverel.bountyboard.ui.task.TaskDetailScreen
import com.briverel.bountyboard.ui.theme.BB
import kotlinx.coroutines.flow.first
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
    // The factory captures this container, so the ShellViewModel uses the same container as the
    // shell, and recompositions get the same ViewModel instance back.
    val container = LocalAppContainer.current
    val shellVm: ShellViewModel = viewModel(factory = viewModelFactory { initializer { ShellViewModel(container) } })
    // A null user gives roles of null, so navSectionsFor returns only the Account section and the
    // start destination falls back to "board".
    val user by container.session.user.collectAsStateWithLifecycle()
    // Until the stored theme arrives, the id is "light". Only the exact id "dark" changes the
    // toggle icon below.
    val themeId by container.settings.theme.collectAsStateWithLifecycle(initialValue = "light")
    val unread by shellVm.unread.collectAsStateWithLifecycle()

    val nav = rememberNavController()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // The state is null before the NavHost has set its graph and pushed its first entry.
    val currentEntry by nav.currentBackStackEntryAsState()
    // With no entry yet, the route counts as "board": the title reads "Bounty Board" and the frame
    // treats it as top-level.
    val currentRoute = currentEntry?.destination?.route ?: "board"
    // The route without its path arguments (e.g. "task/{id}" -> "task").
    val routeBase = currentRoute.substringBefore("/")
    // For example, "task/{id}" gives "task", which is not in the set, so swipe is off and the icon
    // becomes a back arrow. "customer_edit/{id}" gives "customer_edit", which is handled the same
    // way.
    val isTopLevel = routeBase in topLevelRoutes
    // This is rebuilt on every recomposition, so a change of user or roles updates the drawer at
    // once.
    val sections = navSectionsFor(user)

    val colors = BB.colors

    // Push scheduling and the live service follow the viewer's push preference (default on).
    val pushEnabled by container.settings.pushEnabled.collectAsStateWithLifecycle(initialValue = true)
    // Keyed on the preference, so each flip cancels the running block and starts a new one. A
    // later false therefore undoes what an earlier true started. The first run uses the initial
    // value of true.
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
        // Runs once when the shell enters composition. The empty onDispose means nothing is undone
        // when the shell leaves.
        container.live.connect()
        onDispose { }
    }
    LaunchedEffect(Unit) {
        // This collect suspends for as long as the shell stays composed. Each emission is ignored
        // except as a signal to refetch the count, and the collect is cancelled when the shell
        // leaves composition.
        container.live.notifications.collect {
            shellVm.refreshUnread()
        }
    }

    // A pending deep link is navigated to once, then cleared.
    val pendingDeepLink by container.pendingDeepLink.collectAsStateWithLifecycle()
    // Keyed on the link value, so each new link restarts the effect and a null value returns at
    // once.
    LaunchedEffect(pendingDeepLink) {
        val link = pendingDeepLink ?: return@LaunchedEffect
        // The NavHost sets its graph when the Scaffold lays it out, which may come after this
        // effect starts; its first back-stack entry shows the graph is there.
        nav.currentBackStackEntryFlow.first()
        // Navigating to a string that matches no destination throws. runCatching swallows that, so
        // a bad link cannot crash the shell and is still consumed on the next line.
        runCatching { nav.navigate(link) }
        // Runs whether or not navigation succeeded, so one link is never tried twice.
        container.consumeDeepLink()
    }

    // A local helper that captures nav. The drawer and the bell both use it, so the back-stack
    // rule below is the same for both.
    fun navigateTop(route: String) {
        nav.navigate(route) {
            // Top-level destinations replace one another rather than stacking.
            popUpTo(nav.graph.startDestinationId) { saveState = true }
            // Picking the destination already on top does not push a second copy.
            launchSingleTop = true
            // Returning to a top-level destination brings back the state that popUpTo saved,
            // including any detail screen that was above it.
            restoreState = true
        }
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(Modifier.width(280.dp), drawerContainerColor = colors.surface2) {
                // onSelect closes the drawer in a coroutine because close suspends while it
                // animates. Navigation starts at once without waiting for the close. onLogout
                // calls logout, then cancels push and stops the live service; it does not
                // navigate.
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
        // The top bar and the routed content share one Scaffold. Its inner padding keeps the
        // NavHost below the bar.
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
                            // Uses the same isTopLevel test as onClick, so the menu icon always
                            // opens the drawer and the arrow always pops back.
                            Icon(
                                if (isTopLevel) Icons.Outlined.Menu else Icons.AutoMirrored.Outlined.ArrowBack,
                                null,
                                tint = colors.text
                            )
                        }
                    },
                    actions = {
                        IconButton(onClick = { shellVm.toggleTheme(themeId) }) {
                            // The icon shows the mode a tap would switch to. "dark" shows
                            // LightMode, and any other id, including the initial "light", shows
                            // DarkMode. toggleTheme receives the current id to decide the new one.
                            Icon(if (themeId == "dark") Icons.Outlined.LightMode else Icons.Outlined.DarkMode, null, tint = colors.text)
                        }
                        IconButton(onClick = { navigateTop("notifications") }) {
                            // The badge appears only when the count is above zero. Its text is
                            // capped, so 7 shows "7" and 150 shows "99+".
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
                // The start destination depends only on the admin role. An admin who is also a
                // developer starts at "admin_users", and a null user starts at "board". The unread
                // refresh is handed down so the notifications screen can update the badge.
                MainNavHost(
                    navController = nav,
                    startDestination = if (user?.roles?.admin == true) "admin_users" else "board",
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
    // Collects the user itself rather than taking it from MainShell. Both read the same session
    // flow.
    val container = LocalAppContainer.current
    val user by container.session.user.collectAsStateWithLifecycle()
    val colors = BB.colors
    // Scrolls because a user with every role gets 16 items: 4 developer, 4 consultant, 5 admin and
    // 3 account, plus headers.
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
            // With no user, the name is empty.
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
        // Sections come in the order navSectionsFor builds them, and each title is shown
        // uppercased as a header.
        sections.forEach { section ->
            Text(
                section.title.uppercase(),
                modifier = Modifier.padding(vertical = 8.dp),
                color = colors.muted,
                style = MaterialTheme.typography.labelSmall,
            )
            // An item is selected only when its route equals the route base. On a detail route
            // such as "task", no item is highlighted.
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
        // Log out is not a NavDest, so it is never highlighted and calls onLogout instead of
        // onSelect.
        DrawerItemRaw(
            icon = Icons.Outlined.Logout,
            label = "Log out",
            selected = false,
            onClick = onLogout,
        )
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Adapts a NavDest to the generic row, using its icon and label.
 */
@Composable
private fun DrawerItem(
    dest: NavDest,
    selected: Boolean,
    onClick: () -> Unit,
) {
    DrawerItemRaw(dest.icon, dest.label, selected, onClick)
}

/**
 * Draws one drawer row. When selected it gets a surface background, an accent bar, an accent icon
 * and a bold full-opacity label. Otherwise it has a transparent background, a muted icon and an
 * 80% alpha label.
 */
@Composable
private fun DrawerItemRaw(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = BB.colors
    // The corner radius comes from the theme's radius value, in dp.
    val shape = RoundedCornerShape(colors.radius.dp)
    val bg = if (selected) colors.surface else Color.Transparent
    val tint = if (selected) colors.accent else colors.muted
    // clip comes before background and clickable, so both the fill and the ripple follow the
    // rounded shape. The inner padding comes after clickable, so the padded area is still
    // tappable.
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
        if (selected) {
            // The 3dp bar plus the 9dp spacer take 12dp, the same as the unselected 12dp spacer,
            // so icons and labels line up in both states.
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

/**
 * A thin wrapper over clickable that uses its default ripple.
 */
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

/** The drawer sections the user's roles give; messages, notifications and profile are for everyone. */
fun navSectionsFor(user: User?): List<NavSection> {
    // Null when there is no user, and every role check below is false for null.
    val roles = user?.roles
    // The label comes from titleFor, so a drawer item and the top bar title always match for the
    // same route. Both metrics routes read "Metrics", and a route titleFor does not list reads
    // "Bounty Board". The selection check in DrawerContent works only where these Routes constants
    // equal the route base.
    fun dest(route: String, icon: ImageVector) = NavDest(route, titleFor(route), icon)
    // The order is fixed as Developer, Consultant, Admin, Account. Each role is checked on its
    // own, so a user with several roles gets several sections.
    return buildList {
        if (roles?.developer == true) add(
            NavSection(
                "Developer",
                listOf(
                    dest(Routes.BOARD, Icons.Outlined.Dashboard),
                    dest(Routes.MY_TASKS, Icons.AutoMirrored.Outlined.Assignment),
                    dest(Routes.DEV_METRICS, Icons.Outlined.Insights),
                    dest(Routes.LEADERBOARD, Icons.Outlined.EmojiEvents),
                ),
            )
        )
        if (roles?.consultant == true) add(
            NavSection(
                "Consultant",
                listOf(
                    dest(Routes.CONSULTANT_BOARD, Icons.Outlined.ViewKanban),
                    dest(Routes.REVIEWS, Icons.Outlined.RateReview),
                    dest(Routes.POOL, Icons.Outlined.Groups),
                    dest(Routes.CONSULTANT_METRICS, Icons.Outlined.Insights),
                ),
            )
        )
        if (roles?.admin == true) add(
            NavSection(
                "Admin",
                listOf(
                    dest(Routes.ADMIN_USERS, Icons.Outlined.People),
                    dest(Routes.ADMIN_CUSTOMERS, Icons.Outlined.Business),
                    dest(Routes.ADMIN_SETTINGS, Icons.Outlined.Settings),
                    dest(Routes.ADMIN_AUDIT, Icons.Outlined.History),
                    dest(Routes.ADMIN_STATUS, Icons.Outlined.MonitorHeart),
                ),
            )
        )
        // Added for every user, including a null one.
        add(
            NavSection(
                "Account",
                listOf(
                    dest(Routes.MESSAGES, Icons.Outlined.Forum),
                    dest(Routes.NOTIFICATIONS, Icons.Outlined.Notifications),
                    dest(Routes.PROFILE, Icons.Outlined.Person),
                ),
            )
        )
    }
}

@Composable
private fun MainNavHost(
    navController: NavHostController,
    startDestination: String,
    onUnreadChanged: () -> Unit,
) {
    // remember keyed on the controller keeps these lambdas the same instances across
    // recompositions, so screens receive unchanged callbacks.
    val openTask = remember(navController) { { id: String -> navController.navigate(Routes.task(id)) } }
    val openProfile = remember(navController) { { id: String -> navController.navigate(Routes.publicProfile(id)) } }
    val openConversation = remember(navController) { { id: String -> navController.navigate(Routes.conversation(id)) } }

    NavHost(navController, startDestination) {
        // These route strings must match the entries in topLevelRoutes and titleFor. Otherwise
        // gestures, titles and the drawer icon behave as for a detail screen.
        composable("board") { BoardScreen(onOpenTask = openTask) }
        composable("my_tasks") { MyTasksScreen(onOpenTask = openTask) }
        composable("dev_metrics") { DeveloperMetricsScreen() }
        composable("leaderboard") { LeaderboardScreen(onOpenProfile = openProfile) }
        composable("consultant_board") { ConsultantBoardScreen(onOpenTask = openTask) }
        composable("reviews") { ReviewsScreen(onOpenTask = openTask) }
        composable("pool") { PoolScreen(onOpenProfile = openProfile) }
        composable("consultant_metrics") { ConsultantMetricsScreen() }
        composable("admin_users") { AdminUsersScreen(onOpenProfile = openProfile) }
        composable("admin_customers") {
            // Built with a plain navigate, so customer_edit stacks above the list and popBackStack
            // returns to it.
            AdminCustomersScreen(onEdit = { id -> navController.navigate("customer_edit/$id") })
        }
        // The id path segment is declared as a string. A missing argument becomes an empty id
        // rather than null.
        composable(
            "customer_edit/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) { entry ->
            CustomerEditScreen(
                customerId = entry.arguments?.getString("id").orEmpty(),
                onDone = { navController.popBackStack() },
            )
        }
        composable("admin_settings") { AdminSettingsScreen() }
        composable("admin_audit") { AdminAuditScreen() }
        composable("admin_status") { AdminServiceStatusScreen() }
        composable("messages") { MessagesScreen(onOpenConversation = openConversation) }
        composable(
            "conversation/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) { entry ->
            ConversationScreen(
                conversationId = entry.arguments?.getString("id").orEmpty(),
                onOpenProfile = openProfile,
            )
        }
        // Notification links go through handleNotificationLink with this host's controller. The
        // unread callback lets the screen refresh the badge after it changes read state.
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
                userId = entry.arguments?.getString("id").orEmpty(),
                onOpenConversation = openConversation,
            )
        }
        // Task detail pops itself through onBack, the same thing the top bar's back arrow does.
        composable(
            "task/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) { entry ->
            TaskDetailScreen(
                taskId = entry.arguments?.getString("id").orEmpty(),
                onBack = { navController.popBackStack() },
                onOpenProfile = openProfile,
            )
        }
    }
}

/** Routes a notification link ("tasks/…", "board", "conversations/…") to its screen. */
internal fun handleNotificationLink(
    link: String,
    openTask: (String) -> Unit,
    navController: NavHostController,
) {
    // Leading and trailing slashes are removed first. For example, "/tasks/42/" becomes "tasks/42"
    // and opens task "42", and "conversations/abc" opens conversation "abc". Any other link does
    // nothing.
    val clean = link.trim('/')
    if (clean.startsWith("tasks/")) {
        openTask(clean.removePrefix("tasks/"))
    } else if (clean == "board") {
        // A plain navigate, not navigateTop, so "board" stacks above the notifications screen
        // instead of replacing it.
        navController.navigate("board")
    } else if (clean.startsWith("conversations/")) {
        navController.navigate(Routes.conversation(clean.removePrefix("conversations/")))
    }
}

/*
 * Defines the route strings for navigation. Top-level screens use fixed names. Screens that take
 * an id have base names, and helper functions build their full routes as base/id.
 */
package com.briverel.bountyboard.ui.nav

/** Navigation routes. */
object Routes {
    const val BOARD = "board"
    const val POOL = "pool"
    const val LEADERBOARD = "leaderboard"
    const val MY_TASKS = "my_tasks"
    const val CONSULTANT_BOARD = "consultant_board"
    const val REVIEWS = "reviews"
    const val CONSULTANT_METRICS = "consultant_metrics"
    const val DEV_METRICS = "dev_metrics"
    const val MESSAGES = "messages"
    const val NOTIFICATIONS = "notifications"
    const val PROFILE = "profile"
    const val ADMIN_USERS = "admin_users"
    const val ADMIN_CUSTOMERS = "admin_customers"
    const val ADMIN_SETTINGS = "admin_settings"
    const val ADMIN_AUDIT = "admin_audit"
    const val ADMIN_STATUS = "admin_status"

    /**
     * These are the bases for routes that take an id, and the helpers below append the id.
     */
    const val TASK = "task"
    const val CONVERSATION = "conversation"
    const val PUBLIC_PROFILE = "public_profile"
    const val CUSTOMER_EDIT = "customer_edit"

    /**
     * The id is appended as-is after a slash, so task("42") yields "task/42".
     */
    fun task(id: String) = "$TASK/$id"
    fun conversation(id: String) = "$CONVERSATION/$id"
    fun publicProfile(id: String) = "$PUBLIC_PROFILE/$id"
    fun customerEdit(id: String) = "$CUSTOMER_EDIT/$id"
}

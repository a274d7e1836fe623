/*
 * Lists the selectable themes, each with a stored id and a display label.
 */
package com.briverel.bountyboard.ui.theme

/** The six visual themes. */
enum class BBTheme(val id: String, val label: String) {
    Light("light", "Light"),
    Dark("dark", "Dark"),
    Neon("neon", "Neon"),
    Terminal("terminal", "Terminal"),
    Blueprint("blueprint", "Blueprint"),
    Sunset("sunset", "Sunset"),
    ;

    companion object {
        /**
         * An unmatched or null id gives Light, so from(null) and from("unknown") both return
         * Light.
         */
        fun from(id: String?): BBTheme = entries.firstOrNull { it.id == id } ?: Light
    }
}

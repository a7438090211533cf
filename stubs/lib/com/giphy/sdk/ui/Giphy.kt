package com.giphy.sdk.ui

import android.content.Context
import com.giphy.sdk.ui.themes.GPHTheme
import com.giphy.sdk.ui.themes.GridType

/*
 * Part of a small stand-in for the Giphy UI SDK (com.giphy.sdk:ui), which no registry here serves,
 * with only the members this app calls. Its GIF picker offers the GIFs listed by the portal's stub
 * server instead of Giphy's search service.
 */

object Giphy {
    var apiKey: String = ""
        private set

    /**
     * Keeps the API key, which the picker sends with its request.
     */
    fun configure(context: Context, apiKey: String) {
        this.apiKey = apiKey
    }
}

data class GPHSettings(val gridType: GridType = GridType.waterfall, val theme: GPHTheme = GPHTheme.Light)

enum class GPHContentType {
    gif
}

package com.giphy.sdk.ui.themes

/*
 * Part of a small stand-in for the Giphy UI SDK (com.giphy.sdk:ui), which no registry here serves:
 * the picker settings' values this app passes. The stand-in picker shows a plain list.
 */

enum class GridType {
    waterfall
}

enum class GPHTheme {
    Light
}

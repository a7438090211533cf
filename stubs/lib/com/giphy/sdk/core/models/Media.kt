package com.giphy.sdk.core.models

/*
 * Part of a small stand-in for the Giphy UI SDK (com.giphy.sdk:ui), which no registry here serves:
 * a GIF as the picker hands it over, with only the members this app reads.
 */

data class Media(val id: String, val title: String? = null, val images: Images = Images())

data class Images(val fixedWidth: Image? = null)

data class Image(val gifUrl: String? = null)

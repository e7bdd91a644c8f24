package com.talvevia.app.ui

/** Steps of the floating bubble setup. */
enum class BubbleStep { InstallHelper, UpdateHelper, HelperChats, Overlay }

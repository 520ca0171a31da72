package com.lanviren.swkrylzj.model

/** The navigation tab's category buttons, in their order on screen. */
enum class NavigationCategory { SOCIAL, VIDEO, NEWS, OTHER }

package com.lanviren.swkrylzj.model

/** One entry of res/raw/navigation_websites.json. */
data class NavigationWebsite(
    val name: String,
    val url: String,
    val category: NavigationCategory,
    val tags: List<WebsiteTag>
)

package com.lanviren.swkrylzj.util

/** Outcome of a request as the screens report it. */
sealed class Resource {
    data class Error(val error: Exception, val code: Int) : Resource()
}

/*
 * The outcome of a paid-member sync: whether to close the page, show a refresh hint, and apply a
 * cache update.
 */
package com.lanviren.swkrylzj.ui.product

internal data class PaidMemberSyncResolution(
    val shouldFinishProductPage: Boolean = true,
    val shouldShowPendingRefreshHint: Boolean,
    val cacheUpdate: PaidMemberCacheUpdate?,
)

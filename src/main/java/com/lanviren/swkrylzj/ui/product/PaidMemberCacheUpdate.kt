/*
 * Carries member values for a cache write; the trial flag defaults to true.
 */
package com.lanviren.swkrylzj.ui.product

internal data class PaidMemberCacheUpdate(
    val username: String,
    val userLevel: Int,
    val vipType: String,
    val vipEndTime: Long,
    val markTrialVipUsed: Boolean = true,
)

package com.lanviren.swkrylzj.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

data class ProductInfo(
    val code: Int,
    val message: String?,
    val result: Result
) {
    @Parcelize
    data class Result(val vip: List<Vip>) : Parcelable

    @Parcelize
    data class Vip(
        val id: Int,
        val tips: String,
        val enable: Int,
        val payUrl: String,
        val currency: String,
        val price: Double,
        val originalPrice: Double,
        val useDay: Int
    ) : Parcelable
}

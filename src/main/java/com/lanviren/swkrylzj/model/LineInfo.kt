package com.lanviren.swkrylzj.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

data class LineInfo(
    val code: Int,
    val message: String?,
    val result: Result
) {
    @Parcelize
    data class Result(val vip: List<Vip>) : Parcelable

    @Parcelize
    data class Vip(val country: Country, val linelist: List<Line>) : Parcelable

    @Parcelize
    data class Country(val name: String, val icon: String) : Parcelable

    @Parcelize
    data class Line(val id: Int, val name: String, val enable: Int) : Parcelable
}

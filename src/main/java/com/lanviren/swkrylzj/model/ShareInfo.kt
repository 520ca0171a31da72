/*
 * Models a share response: a numeric code, a message, and a result holding the share's url,
 * content and rule plus optional code info. Only the nested types are Parcelable.
 */
package com.lanviren.swkrylzj.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

data class ShareInfo(
    val code: Int,
    val message: String,
    val result: Result
) {
    @Parcelize
    data class Result(
        val share: Share,
        @SerializedName("code_info") val codeInfo: CodeInfo? = null
    ) : Parcelable

    @Parcelize
    data class Share(
        val url: String,
        val content: String,
        val rule: String
    ) : Parcelable

    @Parcelize
    data class CodeInfo(
        val code: String? = null
    ) : Parcelable
}

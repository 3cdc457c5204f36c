/*
 * Gson maps one category entry; ids are Any? so numeric or string JSON both parse, with numbers
 * arriving as Double.
 */
package com.example.movielab.data.model

import com.google.gson.annotations.SerializedName

data class MacCmsCategoryItem(
    @SerializedName("type_id")
    val typeId: Any? = null,
    @SerializedName("type_name")
    val typeName: String? = null,
    @SerializedName("type_pid")
    val typePid: Any? = null
)

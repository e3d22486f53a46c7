/*
 * A schedule slot for Gson, holding a start time string and a disabled flag.
 */
package com.alex.biogranapp.model

import com.google.gson.annotations.SerializedName

data class Schedule(
    @SerializedName("start_time")
    val start_time: String,
    val disabled: Boolean
)

/*
 * A slot with the same two fields as Schedule, without Gson annotations.
 */
package com.alex.biogranapp.model

data class ScheduleItem(

    val start_time: String,
    val disabled: Boolean
)

/*
 * Reply that pairs a message string with a Visit object.
 */
package com.alex.biogranapp.io.response

import com.alex.biogranapp.model.Visit

data class StoreVisitResponse(
    val message: String,
    val visit: Visit
)

/*
 * Calls the API client synchronously with execute(), against the server each test gets from
 * AppTestSupport.
 */
package com.alex.biogranapp

import com.alex.biogranapp.io.ApiService
import com.alex.biogranapp.model.Cliente
import org.junit.Assert.assertEquals
import org.junit.Test

class ApiServiceTest : AppTestSupport() {

    @Test
    fun getclientesListsTheCustomers() {
        val customers = ApiService.create().getclientes().execute().body()
        // The server lists exactly one customer.
        assertEquals(listOf(Cliente(1, "Carlos Quispe", "45678912", CUSTOMER)), customers)
    }

    @Test
    fun storeTokenNeedsASignedInUser() {
        val api = ApiService.create()
        val jwt = api.postlogin(CUSTOMER, "cliente123").execute().body()!!.jwt
        // A token issued by sign-in is accepted, and an unknown one gets 401.
        assertEquals(200, api.storeToken("Bearer $jwt", "fcm-token-1").execute().code())
        assertEquals(401, api.storeToken("Bearer unknown", "fcm-token-1").execute().code())
    }
}

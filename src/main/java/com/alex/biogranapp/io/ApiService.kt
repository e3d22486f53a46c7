/*
 * Declares the HTTP endpoints the app reaches through Retrofit: hour blocks, availability search,
 * visit saving, login and logout, FCM token storage, customers, visit lists, consultation details,
 * products and visit completion. Each method returns an unexecuted Call, so the caller decides
 * whether to run it synchronously or enqueue it. Authenticated endpoints take the whole
 * Authorization header value as a string, so the caller must build it. The companion create()
 * builds the implementation, and Gson converts request bodies and replies to and from JSON.
 */
package com.alex.biogranapp.io

import com.alex.biogranapp.io.response.LoginResponse
import com.alex.biogranapp.model.BloqueHoras
import com.alex.biogranapp.model.Cliente
import com.alex.biogranapp.model.DisponibilidadRequest
import com.alex.biogranapp.model.DisponibilidadResponse
import com.alex.biogranapp.model.LoadVisitResponse
import com.alex.biogranapp.model.Product
import com.alex.biogranapp.model.Visit
import com.alex.biogranapp.model.VisitResponse
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    @GET("disponibilidad/hour-blocks")
    fun getHourBlocks(): Call<List<BloqueHoras>>


    /**
     * The request object is serialized by Gson as the JSON body, and the reply is parsed into
     * DisponibilidadResponse.
     */
    @POST("disponibilidad/search")// => Cuando se valide disponibilidad de un agronomo/a
    fun searchDisponibilidad(
        @Body request: DisponibilidadRequest
    ): Call<DisponibilidadResponse>

    /**
     * Call<Void> means no reply body is parsed, so success can only be read from the HTTP status.
     */
    @POST("disponibilidad/save-visit")//cuando se guarda la visita
    fun storeVisit(@Body visit: Visit): Call<Void>

    @FormUrlEncoded
    @POST("login")
    fun postlogin(
        @Field("email") email: String,
        @Field("password") password: String
    ): Call<LoginResponse>

    @POST("logout")
    fun postlogout(
        @Header("Authorization") authHeader: String        // Token JWT
    ): Call<Void>

    /**
     * The FCM token is sent in the query string, not in the body.
     */
    @POST("store-fcm-token")
    fun storeToken(
        @Header("Authorization") authHeader: String,   // JWT
        @Query("fcm_token") token: String
    ): Call<Void>

    @GET("customers")
    fun getclientes(): Call<ArrayList<Cliente>>

    /**
     * Retrofit leaves out null query parameters, so start and end can be omitted to skip the range
     * filter.
     */
    @GET("customer/visits")
    fun getMyVisits(
        @Header("Authorization") authHeader: String,
        @Query("start") start: String? = null,
        @Query("end") end: String? = null
    ): Call<List<VisitResponse>>

    @GET("agronomist/visits")
    fun getAgronomistVisits(
        @Header("Authorization") authHeader: String,
        @Query("start") start: String? = null,
        @Query("end") end: String? = null
    ): Call<List<VisitResponse>>

    /**
     * visitId fills the {visitId} path segment.
     */
    @GET("consultations/{visitId}")
    fun getVisitDetails(
        @Header("Authorization") authHeader: String,
        @Path("visitId") visitId: Int
    ): Call<LoadVisitResponse>

    @GET("consultations/products")
    fun getProducts(
        @Header("Authorization") authHeader: String
    ): Call<List<Product>>

// Finalizar visita
    @POST("consultations/{id}/save")
    fun completeVisit(
        @Header("Authorization") authHeader: String, // JWT
        @Path("id") visitId: Int,
        @Body data: Map<String, @JvmSuppressWildcards Any>
    ): Call<Void>


    companion object Factory {
        private const val BASE_URL = "https://backend.example/api/"

        // Builds a new Retrofit instance on every call; BASE_URL must end with a slash or Retrofit
        // rejects it, and relative paths resolve under it. The system property biogran.api.url,
        // when set, takes its place.
        fun create(): ApiService {
            val retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("biogran.api.url") ?: BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            // Retrofit builds the implementation from this interface's annotations.
            return retrofit.create(ApiService::class.java)
        }
    }





}

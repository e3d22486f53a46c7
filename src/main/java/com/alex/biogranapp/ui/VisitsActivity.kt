/*
 * Shows the signed-in user's visits in a list, filling it first from the local Room cache and then
 * from the server. onCreate starts both loads. The cache read runs on an IO coroutine. The server
 * call is enqueued through Retrofit. Whichever finishes last would normally win, so
 * shownFromServer keeps a late cache result from replacing server data. A successful server reply
 * is written back to the cache through toEntity. toResponse turns cached rows back into the
 * response type the adapter takes.
 */
package com.alex.biogranapp.ui

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alex.biogranapp.R
import com.alex.biogranapp.data.local.AppDatabase
import com.alex.biogranapp.data.local.entities.VisitEntity
import com.alex.biogranapp.io.ApiService
import com.alex.biogranapp.model.AgronomistData
import com.alex.biogranapp.model.CustomerData
import com.alex.biogranapp.model.UserData
import com.alex.biogranapp.model.VisitResponse
import com.alex.biogranapp.util.PreferenceHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VisitsActivity : AppCompatActivity() {

    private val apiService by lazy { ApiService.Factory.create() }
    private lateinit var adapter: VisitAdapter

    /**
     * Built on first access, which is the cache read started from onCreate.
     */
    private val database by lazy { AppDatabase.getDatabase(this) }

    // Set once the server's list is shown, so a slower cache read does not replace it.
    private var shownFromServer = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_visits)

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        val rvVisitas = findViewById<RecyclerView>(R.id.rvw_visitas)
        rvVisitas.layoutManager = LinearLayoutManager(this)

        // Starts empty so the list view has an adapter before either load delivers data.
        adapter = VisitAdapter(emptyList())
        rvVisitas.adapter = adapter

        // The cache read is launched before the network call, but either may finish first.
        loadFromLocalDatabase()
        fetchVisits()
    }

    private fun loadFromLocalDatabase() {
        val prefs = PreferenceHelper.defaultPrefs(this)
        val userId = prefs.getInt("user_id", -1)
        // Without a stored user id the cache is not read at all.
        if (userId == -1) return

        lifecycleScope.launch {
            val localVisits = withContext(Dispatchers.IO) {
                // The user id is passed as the customer id, so only visits cached for this user as
                // customer are shown.
                database.visitDao().getVisitsByCustomer(userId)
            }
            // An empty cache leaves the list untouched rather than clearing it.
            if (localVisits.isNotEmpty() && !shownFromServer) {
                Log.d("OFFLINE_DEBUG", "Mostrando ${localVisits.size} visitas guardadas")
                adapter.updateVisits(localVisits.map { it.toResponse() })
            }
        }
    }

    private fun fetchVisits() {
        val prefs = PreferenceHelper.defaultPrefs(this)
        val token = prefs.getString("jwt", "")!!
        // With no token no request is made, so the offline toast is not shown either.
        if (token.isEmpty()) return
        val tokenSesion = "Bearer $token"

        apiService.getMyVisits(tokenSesion).enqueue(object : Callback<List<VisitResponse>> {
            override fun onResponse(call: Call<List<VisitResponse>>, response: Response<List<VisitResponse>>) {
                // Non-success responses change nothing: no toast, and any cached list stays
                // visible.
                if (response.isSuccessful) {
                    // A missing body counts as an empty list, which clears the shown list and
                    // saves no rows.
                    val freshVisits = response.body() ?: emptyList()
                    shownFromServer = true
                    adapter.updateVisits(freshVisits)
                    saveToLocalDatabase(freshVisits)
                }
            }
            override fun onFailure(call: Call<List<VisitResponse>>, t: Throwable) {
                // Called when the request itself fails, such as with no connection, so whatever
                // the cache showed remains.
                Toast.makeText(this@VisitsActivity, "Modo Offline activo", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun saveToLocalDatabase(visits: List<VisitResponse>) {
        // Runs off the main thread because the DAO insert is a blocking database write.
        lifecycleScope.launch(Dispatchers.IO) {
            val entities = visits.map { it.toEntity() }
            database.visitDao().insertVisits(entities)
        }
    }

    /**
     * Flattens the nested customer and agronomist objects into plain name columns. A missing
     * customer is stored as "Yo" and a missing agronomist or user as "Sin asignar".
     */
    private fun VisitResponse.toEntity() = VisitEntity(
        id = id,
        agronomistId = agronomistId,
        customerId = customerId,
        date = date,
        startTime = startTime,
        endTime = endTime,
        observations = observations,
        status = status,
        clientName = customer?.name ?: "Yo",
        agronomistName = agronomist?.user?.name ?: "Sin asignar",
        diagnosis = diagnosis,
        treatment = treatment,
        notes = notes
    )

    // Rebuilds a response from the cached entity; fields not stored locally get placeholder values
    private fun VisitEntity.toResponse() = VisitResponse(
        id,
        customerId,
        agronomistId,
        date,
        startTime,
        endTime,
        0,
        observations,
        status,
        CustomerData(customerId, clientName, "", null, null),
        AgronomistData(0, 0, "", 1, UserData(0, agronomistName, "", null, null, null)),
        diagnosis,
        treatment,
        notes,
        null
    )
}

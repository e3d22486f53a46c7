/*
 * Shows the logged-in agronomist's visits in a list that status chips can filter, taking them
 * first from the local database and then from the API. Both loads replace allVisits and then
 * re-run filterVisits with the currently checked chip. shownFromServer decides which load wins: a
 * cache read that finishes after a server result is ignored. Each successful server response is
 * also written back to the local database on the IO dispatcher. Pull-to-refresh repeats only the
 * server fetch.
 */
package com.alex.biogranapp.ui

import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.alex.biogranapp.R
import com.alex.biogranapp.data.local.AppDatabase
import com.alex.biogranapp.data.local.entities.VisitEntity
import com.alex.biogranapp.io.ApiService
import com.alex.biogranapp.model.CustomerData
import com.alex.biogranapp.model.VisitResponse
import com.alex.biogranapp.util.PreferenceHelper
import com.google.android.material.chip.ChipGroup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AgronomistScheduleActivity : AppCompatActivity() {

    private lateinit var adapter: VisitAdapter
    /**
     * Holds the unfiltered list. Every chip filter is derived from it, so it must be replaced
     * before filterVisits is called.
     */
    private var allVisits: List<VisitResponse> = emptyList()
    private val apiService by lazy { ApiService.create() }
    private val database by lazy { AppDatabase.getDatabase(this) }

    // Set once the server's list is shown, so a slower cache read does not replace it.
    private var shownFromServer = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agronomist_schedule)

        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        val rvVisits = findViewById<RecyclerView>(R.id.rv_agronomist_visits)
        val cgStatusFilter = findViewById<ChipGroup>(R.id.cg_status_filter)

        adapter = VisitAdapter(emptyList())
        rvVisits.layoutManager = LinearLayoutManager(this)
        rvVisits.adapter = adapter

        Log.d("OFFLINE_DEBUG", "Iniciando Activity con soporte Offline y filtrado por usuario")

        // 1. Cargar rápido desde SQLite (filtrado por el usuario logueado)
        loadFromLocalDatabase()

        // 2. Intentar descargar fresco desde la API
        loadAgronomistVisits(swipeRefreshLayout)

        swipeRefreshLayout.setOnRefreshListener {
            loadAgronomistVisits(swipeRefreshLayout)
        }

        cgStatusFilter.setOnCheckedStateChangeListener { _, checkedIds ->
            val checkedId = checkedIds.firstOrNull() ?: R.id.chip_all
            filterVisits(checkedId)
        }
    }

    private fun loadFromLocalDatabase() {
        val sharedPrefs = PreferenceHelper.defaultPrefs(this)
        val currentAgronomistId = sharedPrefs.getInt("user_id", -1)
        
        // A -1 is the default when no user id is stored. In that case the cache is skipped and the
        // list stays empty until the server answers.
        if (currentAgronomistId == -1) return

        lifecycleScope.launch {
            val localVisits = withContext(Dispatchers.IO) {
                // FILTRADO: Solo traemos las visitas de este agrónomo
                database.visitDao().getVisitsByAgronomist(currentAgronomistId)
            }
            // An empty cache leaves the adapter's initial empty list in place.
            if (localVisits.isNotEmpty() && !shownFromServer) {
                Log.d("OFFLINE_DEBUG", "Cargando ${localVisits.size} visitas propias desde SQLite")
                allVisits = localVisits.map { entity -> entity.toResponse() }
                // If no chip is checked, checkedChipId is View.NO_ID, which reaches the else
                // branch and shows every visit.
                filterVisits(findViewById<ChipGroup>(R.id.cg_status_filter).checkedChipId)
            }
        }
    }

    private fun loadAgronomistVisits(swipeRefresh: SwipeRefreshLayout) {
        val sharedPrefs = PreferenceHelper.defaultPrefs(this)
        val token = sharedPrefs.getString("jwt", "") ?: ""

        if (token.isEmpty()) return

        val header = "Bearer $token"
        swipeRefresh.isRefreshing = true

        apiService.getAgronomistVisits(header).enqueue(object : Callback<List<VisitResponse>> {
            override fun onResponse(call: Call<List<VisitResponse>>, response: Response<List<VisitResponse>>) {
                // Retrofit delivers enqueue callbacks on the Android main thread, so views are
                // updated directly here.
                swipeRefresh.isRefreshing = false
                // A non-2xx response keeps whatever list is already shown and shows no message,
                // unlike onFailure.
                if (response.isSuccessful) {
                    // A null body counts as an empty list. It clears the shown visits and still
                    // sets shownFromServer.
                    val remoteVisits = response.body() ?: emptyList()
                    shownFromServer = true
                    allVisits = remoteVisits
                    saveToLocalDatabase(remoteVisits)
                    filterVisits(findViewById<ChipGroup>(R.id.cg_status_filter).checkedChipId)
                }
            }

            override fun onFailure(call: Call<List<VisitResponse>>, t: Throwable) {
                swipeRefresh.isRefreshing = false
                Toast.makeText(this@AgronomistScheduleActivity, "Modo Offline activo", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun saveToLocalDatabase(visits: List<VisitResponse>) {
        val sharedPrefs = PreferenceHelper.defaultPrefs(this)
        // Uses the same user-id guard as loadFromLocalDatabase, so nothing is cached without a
        // known user.
        val currentAgronomistId = sharedPrefs.getInt("user_id", -1)
        if (currentAgronomistId == -1) return

        lifecycleScope.launch(Dispatchers.IO) {
            val entities = visits.map { visit -> visit.toEntity() }
            database.visitDao().insertVisits(entities)
            Log.d("OFFLINE_DEBUG", "Visitas propias sincronizadas con SQLite")
        }
    }

    private fun filterVisits(checkedId: Int) {
        // Status 1, 2 and 3 each map to one chip. A visit with any other status appears only under
        // the all chip or the else branch.
        val filteredList = when (checkedId) {
            R.id.chip_scheduled -> allVisits.filter { it.status == 1 }
            R.id.chip_completed -> allVisits.filter { it.status == 2 }
            R.id.chip_cancelled -> allVisits.filter { it.status == 3 }
            else -> allVisits
        }
        adapter.updateVisits(filteredList)
    }

    private fun VisitResponse.toEntity(): VisitEntity {
        // A missing customer name is stored as "Sin nombre" and a missing agronomist user name as
        // "Yo". These placeholders then reappear when the entity is read back from the cache.
        return VisitEntity(id = id, agronomistId = agronomistId, customerId = customerId, date = date, startTime = startTime, endTime = endTime, observations = observations, status = status, clientName = customer?.name ?: "Sin nombre", agronomistName = agronomist?.user?.name ?: "Yo", diagnosis = diagnosis, treatment = treatment, notes = notes)
    }

    private fun VisitEntity.toResponse(): VisitResponse {
        // Data is lost in this rebuild: the seventh argument is a fixed 0, the customer holds only
        // its id and name, and the remaining nested objects are null.
        return VisitResponse(id, customerId, agronomistId, date, startTime, endTime, 0, observations, status, CustomerData(customerId, clientName, "", null, null), null, diagnosis, treatment, notes, null)
    }
}

/*
 * Shows the main menu after login and adapts its cards, grid layout and dashboard to the stored
 * user role: role 2 takes the agronomist path and any other value takes the customer path. Session
 * data comes from shared preferences through PreferenceHelper. The bottom navigation swaps between
 * the menu, dashboard and profile containers, and the dashboard and profile are filled only when
 * their tab is chosen. Dashboard figures arrive through asynchronous Retrofit callbacks that write
 * to views and to lowStockProduct, which the dashboard footer click then reads. A Firebase
 * Realtime Database listener on the newest entry under "Visitas" raises an in-app alert, and
 * logout always ends on MainActivity.
 */
package com.alex.biogranapp.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.alex.biogranapp.R
import com.alex.biogranapp.io.ApiService
import com.alex.biogranapp.model.Product
import com.alex.biogranapp.model.VisitResponse
import com.alex.biogranapp.util.PreferenceHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MenuActivity : AppCompatActivity() {

    /**
     * Built on first use, so the Retrofit service is not created unless a dashboard load or logout
     * happens.
     */
    private val apiService by lazy {
        ApiService.Factory.create()
    }

    /**
     * Lazy because the activity cannot serve as a Context during field initialisation; the first
     * read happens inside onCreate, after the activity is attached.
     */
    private val preferences by lazy {
        PreferenceHelper.defaultPrefs(this)
    }

    /**
     * Written only by the products callback in loadDashboardData and read by the dashboard footer
     * click. It stays null until the agronomist dashboard has loaded at least once with a product
     * below the stock threshold.
     */
    private var lowStockProduct: Product? = null

    // The live alert's listener, removed in onDestroy so a closed menu is no longer called.
    private var alertQuery: Query? = null
    private var alertListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_menu)

        // Pads the root by the left, top and right system bar insets while the bottom padding
        // stays 0. Returning the insets unchanged lets child views receive them too.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, 0)
            insets
        }

        // Containers
        val menuContainer = findViewById<LinearLayout>(R.id.linearLayout)
        val profileContainer = findViewById<ScrollView>(R.id.profileLayout)
        val dashboardContainer = findViewById<ScrollView>(R.id.dashboardLayout)
        val agroDashContent = findViewById<LinearLayout>(R.id.agronomistDashContent)
        val customerDashContent = findViewById<LinearLayout>(R.id.customerDashContent)

        val btnProducts = findViewById<CardView>(R.id.btn_products)
        val btnMisVisitas = findViewById<CardView>(R.id.btn_mis_visitas)
        val btnSolicitarVisita = findViewById<CardView>(R.id.btn_solicitar_visita)
        val btnLogout = findViewById<CardView>(R.id.btn_logout)

        // Saludo con el nombre
        val tvUserDisplayName = findViewById<TextView>(R.id.tv_user_display_name)
        tvUserDisplayName.text =
            PreferenceHelper.get(preferences, "user_name", "Bienvenido")

        val bottomNavigation =
            findViewById<BottomNavigationView>(R.id.bottom_navigation)

        // Falls back to 0 when no role is stored, so a missing role takes the customer branch
        // everywhere below. This value is captured once here and reused by the click handlers and
        // the navigation listener.
        val roleId =
            PreferenceHelper.get(preferences, "user_role", 0)

        // Must run before any tab is shown, because it decides which cards and which dashboard
        // section are visible.
        setupMenuByRole(
            roleId,
            btnProducts,
            btnSolicitarVisita,
            btnMisVisitas,
            btnLogout,
            agroDashContent,
            customerDashContent
        )

        // Click en Productos → ProductsActivity
        btnProducts.setOnClickListener {
            startActivity(Intent(this, ProductsActivity::class.java))
        }

        btnMisVisitas.setOnClickListener {
            goToAppointments()
        }

        btnSolicitarVisita.setOnClickListener {
            goToCreateAppointment()
        }

        btnLogout.setOnClickListener {
            performLogout()
        }

        val cvDashboardFooter = findViewById<CardView>(R.id.cv_dashboard_footer)
        // Does nothing for customers, and does nothing for agronomists until the dashboard tab has
        // loaded a low-stock product.
        cvDashboardFooter.setOnClickListener {
            if (roleId == 2 && lowStockProduct != null) {
                val intent = Intent(this, ProductDetailActivity::class.java)
                intent.putExtra("product", lowStockProduct)
                startActivity(intent)
            }
        }

        val cvDashPendingVisits = findViewById<CardView>(R.id.cv_dash_pending_visits)
        // Only agronomists get navigation from this card; for other roles the click is ignored.
        cvDashPendingVisits.setOnClickListener {
            if (roleId == 2) {
                goToAppointments()
            }
        }

        // Botón cerrar alerta de Firebase
        val btnCloseFirebaseAlert = findViewById<android.widget.ImageButton>(R.id.btn_close_firebase_alert)
        btnCloseFirebaseAlert.setOnClickListener {
            findViewById<CardView>(R.id.cv_firebase_alert).visibility = View.GONE
        }

        // Set before the listener below is attached, so choosing the initial tab does not trigger
        // the selection callback or any loading.
        bottomNavigation.selectedItemId = R.id.nav_menu

        bottomNavigation.setOnItemSelectedListener { item ->

            when (item.itemId) {

                R.id.nav_dashboard -> {
                    menuContainer.visibility = View.GONE
                    profileContainer.visibility = View.GONE
                    dashboardContainer.visibility = View.VISIBLE
                    // Called every time the dashboard tab is selected, so the figures are
                    // re-fetched on each visit to the tab.
                    loadDashboardData(roleId)
                    true
                }

                R.id.nav_menu -> {
                    menuContainer.visibility = View.VISIBLE
                    profileContainer.visibility = View.GONE
                    dashboardContainer.visibility = View.GONE
                    true
                }

                R.id.nav_profile -> {
                    menuContainer.visibility = View.GONE
                    profileContainer.visibility = View.VISIBLE
                    dashboardContainer.visibility = View.GONE
                    loadUserProfile()
                    true
                }

                else -> false
            }
        }

        // Registered last, after the views the alert writes to have been looked up and wired.
        setupFirebaseRealtimeAlerts(roleId)
    }

    private fun setupFirebaseRealtimeAlerts(roleId: Int) {
        // Without a stored user id, no listener is registered; alertListener stays null and
        // onDestroy has nothing to remove.
        val myId = PreferenceHelper.get(preferences, "user_id", -1)
        if (myId == -1) return

        val database = Firebase.database.reference.child("Visitas")
        
        // Escuchar solo la última visita, ignorando la carga inicial
        alertQuery = database.limitToLast(1)
        alertListener = alertQuery!!.addValueEventListener(object : ValueEventListener {
            // A Realtime Database value listener fires once straight away with the current data.
            // This flag swallows that first call, so only later changes can raise an alert.
            private var isFirstLoad = true

            override fun onDataChange(snapshot: DataSnapshot) {
                if (isFirstLoad) {
                    isFirstLoad = false
                    return
                }

                for (visitSnapshot in snapshot.children) {
                    val visita = visitSnapshot.getValue(com.alex.biogranapp.model.FirebaseVisit::class.java)
                    if (visita != null) {
                        // The role decides which id field is matched: an agronomist (role 2)
                        // matches id_agronomist and anyone else matches id_customer, each compared
                        // with the stored user id.
                        val isForMe = if (roleId == 2) {
                            visita.id_agronomist == myId
                        } else {
                            visita.id_customer == myId
                        }

                        if (isForMe) {
                            // Names the other party: an agronomist sees the client's name and a
                            // customer sees the agronomist's.
                            val nombreRemisor = if (roleId == 2) visita.cliente else visita.agronomo
                            val msg = "Se ha agendado una nueva visita con: $nombreRemisor"
                            showFirebaseAlert(msg)
                        }
                    }
                }
            }

            override fun onCancelled(error: DatabaseError) {
                // Errors are only logged; no alert is shown and nothing is retried.
                android.util.Log.e("FirebaseDB", "Error al escuchar visitas: ${error.message}")
            }
        })
    }

    override fun onDestroy() {
        // Detaches from the same query the listener was added to.
        alertListener?.let { alertQuery?.removeEventListener(it) }
        super.onDestroy()
    }

    /**
     * Runs on the main thread here because the database client delivers callbacks there. Each call
     * replaces the card's click listener, so a tap always opens the appointments screen and then
     * hides the card.
     */
    fun showFirebaseAlert(message: String) {
        val cvAlert = findViewById<CardView>(R.id.cv_firebase_alert)
        val tvMsg = findViewById<TextView>(R.id.tv_firebase_alert_msg)
        tvMsg.text = message
        cvAlert.visibility = View.VISIBLE
        
        cvAlert.setOnClickListener {
            goToAppointments()
            cvAlert.visibility = View.GONE
        }
    }

    /**
     * Both branches build the same two-row grid. The first row's card spans columns 0 and 1 of row
     * 0 (Products for agronomists, Solicitar Visita for customers). Mis Visitas then sits at row
     * 1, column 0, and Logout at row 1, column 1, each with weight 1 so the two share the width
     * equally.
     */
    private fun setupMenuByRole(roleId: Int, btnProducts: CardView, btnSolicitar: CardView, btnMisVisitas: CardView, btnLogout: CardView, agroDash: View, customerDash: View) {
        if (roleId == 2) {
            // AGRÓNOMO: Ver Productos, Mi Agenda, Logout
            btnProducts.visibility = View.VISIBLE
            btnSolicitar.visibility = View.GONE
            findViewById<TextView>(R.id.tv_mis_visitas_label).text = "Mi Agenda"
            
            // Reconfigurar la cuadrícula
            val gridParamsProd = btnProducts.layoutParams as android.widget.GridLayout.LayoutParams
            gridParamsProd.columnSpec = android.widget.GridLayout.spec(0, 2, 1f)
            gridParamsProd.rowSpec = android.widget.GridLayout.spec(0)

            val gridParamsVisitas = btnMisVisitas.layoutParams as android.widget.GridLayout.LayoutParams
            gridParamsVisitas.columnSpec = android.widget.GridLayout.spec(0, 1, 1f)
            gridParamsVisitas.rowSpec = android.widget.GridLayout.spec(1)

            val gridParamsLogout = btnLogout.layoutParams as android.widget.GridLayout.LayoutParams
            gridParamsLogout.columnSpec = android.widget.GridLayout.spec(1, 1, 1f)
            gridParamsLogout.rowSpec = android.widget.GridLayout.spec(1)

            agroDash.visibility = View.VISIBLE
            customerDash.visibility = View.GONE
        } else {
            // CLIENTE: Solicitar Visita, Mis Visitas, Logout
            btnProducts.visibility = View.GONE
            btnSolicitar.visibility = View.VISIBLE
            // Reconfigurar la cuadrícula
            val gridParamsSolicitar = btnSolicitar.layoutParams as android.widget.GridLayout.LayoutParams
            gridParamsSolicitar.columnSpec = android.widget.GridLayout.spec(0, 2, 1f)
            gridParamsSolicitar.rowSpec = android.widget.GridLayout.spec(0)

            val gridParamsVisitas = btnMisVisitas.layoutParams as android.widget.GridLayout.LayoutParams
            gridParamsVisitas.columnSpec = android.widget.GridLayout.spec(0, 1, 1f)
            gridParamsVisitas.rowSpec = android.widget.GridLayout.spec(1)

            val gridParamsLogout = btnLogout.layoutParams as android.widget.GridLayout.LayoutParams
            gridParamsLogout.columnSpec = android.widget.GridLayout.spec(1, 1, 1f)
            gridParamsLogout.rowSpec = android.widget.GridLayout.spec(1)

            agroDash.visibility = View.GONE
            customerDash.visibility = View.VISIBLE
        }
    }

    /**
     * Reads everything from preferences on every profile tab selection. It makes no network call,
     * so the profile shows whatever was stored at login.
     */
    private fun loadUserProfile() {
        val userName = PreferenceHelper.get(preferences, "user_name", "No disponible")
        val userPhoto = PreferenceHelper.get(preferences, "user_photo", "")
        val roleId = PreferenceHelper.get(preferences, "user_role", 0)
        
        findViewById<TextView>(R.id.tv_profile_header_name).text = userName
        // Only role 2 is labelled as agronomist; every other value, including the default 0, shows
        // the client label.
        findViewById<TextView>(R.id.tv_profile_header_role).text = if (roleId == 2) "Agrónomo" else "Cliente"
        
        findViewById<TextView>(R.id.tv_profile_email).text = 
            PreferenceHelper.get(preferences, "user_email", "No disponible")
        findViewById<TextView>(R.id.tv_profile_dni).text = 
            PreferenceHelper.get(preferences, "user_dni", "No disponible")
        findViewById<TextView>(R.id.tv_profile_phone).text = 
            PreferenceHelper.get(preferences, "user_phone", "No disponible")
        findViewById<TextView>(R.id.tv_profile_address).text = 
            PreferenceHelper.get(preferences, "user_address", "No disponible")
        
        val createdAt = PreferenceHelper.get(preferences, "user_created_at", "No disponible")
        findViewById<TextView>(R.id.tv_profile_created_at).text = 
            if (createdAt.contains("T")) createdAt.split("T")[0] else createdAt

        val ivAvatar = findViewById<ImageView>(R.id.iv_profile_avatar)
        // With no stored photo URL, the layout's own avatar drawable stays in place. Otherwise
        // Coil loads the URL asynchronously, showing ic_person until it arrives and cropping the
        // image to a circle.
        if (userPhoto.isNotEmpty()) {
            coil.Coil.imageLoader(ivAvatar.context).enqueue(
                coil.request.ImageRequest.Builder(ivAvatar.context)
                    .data(userPhoto)
                    .target(ivAvatar)
                    .crossfade(true)
                    .placeholder(R.drawable.ic_person)
                    .transformations(coil.transform.CircleCropTransformation())
                    .build()
            )
        }
    }

    private fun loadDashboardData(roleId: Int) {
        val accessToken = PreferenceHelper.get(preferences, "jwt", "")
        // With no stored token, the header becomes "Bearer " followed by nothing; the request is
        // still sent and the server's reply decides the outcome.
        val authHeader = "Bearer $accessToken"

        if (roleId == 2) {
            // Cargar visitas pendientes del agrónomo
            apiService.getAgronomistVisits(authHeader).enqueue(object : Callback<List<VisitResponse>> {
                override fun onResponse(call: Call<List<VisitResponse>>, response: Response<List<VisitResponse>>) {
                    if (response.isSuccessful) {
                        // Counts visits whose status equals 1 and shows that count with the
                        // "Pendientes" label. A null body counts as 0.
                        val pendingCount = response.body()?.count { it.status == 1 } ?: 0
                        findViewById<TextView>(R.id.tv_dash_pending_reports).text = "$pendingCount Pendientes"
                    }
                }
                // On failure the label keeps its previous text.
                override fun onFailure(call: Call<List<VisitResponse>>, t: Throwable) {
                    // Fallo silencioso en dashboard
                }
            })

            // Cargar productos con stock bajo
            apiService.getProducts(authHeader).enqueue(object : Callback<List<Product>> {
                override fun onResponse(call: Call<List<Product>>, response: Response<List<Product>>) {
                    if (response.isSuccessful) {
                        // Takes the first product in server order whose stock is below 5, so with
                        // stocks 7, 3, 1 the product with stock 3 is chosen. An empty or null list
                        // yields null and the "Inventario OK" texts.
                        lowStockProduct = response.body()?.firstOrNull { it.stock < 5 }
                        if (lowStockProduct != null) {
                            findViewById<TextView>(R.id.tv_alert_title).text = "Alerta de Stock"
                            findViewById<TextView>(R.id.tv_alert_desc).text = "${lowStockProduct?.name} próximo a agotarse"
                        } else {
                            findViewById<TextView>(R.id.tv_alert_title).text = "Inventario OK"
                            findViewById<TextView>(R.id.tv_alert_desc).text = "Todo con stock suficiente"
                        }
                    }
                }
                // On failure both lowStockProduct and the alert texts keep their previous values.
                override fun onFailure(call: Call<List<Product>>, t: Throwable) {}
            })
        } else {
            // CLIENTE: Mostrar visitas recibidas en la alerta de visitas
            apiService.getMyVisits(authHeader).enqueue(object : Callback<List<VisitResponse>> {
                override fun onResponse(call: Call<List<VisitResponse>>, response: Response<List<VisitResponse>>) {
                    if (response.isSuccessful) {
                        // Filters by text prefix: a visit counts when its date string begins with
                        // the current four-digit year. This relies on the server sending dates
                        // that start with the year.
                        val currentYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)
                        val visitsThisYear = response.body()
                            ?.filter { it.date.startsWith(currentYear.toString()) }
                            ?.size ?: 0
                        findViewById<TextView>(R.id.tv_alert_title).text = "Visitas recibidas"
                        findViewById<TextView>(R.id.tv_alert_desc).text = "Has recibido $visitsThisYear visitas este $currentYear"
                    }
                }
                override fun onFailure(call: Call<List<VisitResponse>>, t: Throwable) {
                    // Fallo silencioso en dashboard
                }
            })
        }
    }

    private fun goToCreateAppointment() {
        startActivity(Intent(this, CreateAppointmentActivity::class.java))
    }

    private fun goToLogin() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish() removes the menu from the back stack, so pressing back on the login screen
        // cannot return to a logged-out menu.
        finish()
    }

    private fun goToAppointments() {
        // Re-reads the role from preferences instead of using the onCreate value; both come from
        // the same key.
        val roleId =
            PreferenceHelper.get(preferences, "user_role", 0)

        if (roleId == 2) {
            startActivity(
                Intent(this, AgronomistScheduleActivity::class.java)
            )
        } else {
            startActivity(
                Intent(this, VisitsActivity::class.java)
            )
        }
    }

    private fun performLogout() {
        val accessToken =
            PreferenceHelper.get(preferences, "jwt", "")
        val authHeader = "Bearer $accessToken"

        // Any HTTP reply, including error codes, reaches onResponse. Only network or conversion
        // errors reach onFailure. Both paths clear the session and leave, so logout always
        // completes locally.
        apiService.postlogout(authHeader)
            .enqueue(object : Callback<Void> {

                override fun onResponse(
                    call: Call<Void>,
                    response: Response<Void>
                ) {
                    clearSessionPreference()
                    goToLogin()
                }

                override fun onFailure(
                    call: Call<Void>,
                    t: Throwable
                ) {
                    clearSessionPreference()
                    goToLogin()
                }
            })
    }

    /**
     * Resets only the token and the role. The user id, name and profile fields stay stored, and
     * the alert listener and the greeting read them again on the next visit to this screen.
     */
    private fun clearSessionPreference() {
        PreferenceHelper.set(preferences, "jwt", "")
        PreferenceHelper.set(preferences, "user_role", 0)
    }
}

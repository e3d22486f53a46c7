/*
 * Covers sign-in and the menu. MainActivity stores the session, refuses bad input and forwards a
 * stored session. MenuActivity shows cards by role, a dashboard, a profile and logout. signIn from
 * AppTestSupport goes through the real sign-in screen, so the stored preferences decide whether a
 * new MainActivity shows its form or forwards at once.
 */
package com.alex.biogranapp

import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import coil.drawable.CrossfadeDrawable
import com.alex.biogranapp.model.Product
import com.alex.biogranapp.ui.AgronomistScheduleActivity
import com.alex.biogranapp.ui.CreateAppointmentActivity
import com.alex.biogranapp.ui.MainActivity
import com.alex.biogranapp.ui.MenuActivity
import com.alex.biogranapp.ui.ProductDetailActivity
import com.alex.biogranapp.ui.ProductsActivity
import com.alex.biogranapp.ui.VisitsActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

class SignInAndMenuTest : AppTestSupport() {

    @Test
    fun signInStoresTheSessionAndOpensTheMenu() {
        val menu = signInAgronomist()

        val prefs = prefs()
        // jwt is stored as text, and the ids are stored as Ints; getInt would throw if they had
        // been stored as text.
        assertTrue(prefs.getString("jwt", "")!!.isNotEmpty())
        assertEquals(2, prefs.getInt("user_id", -1))
        assertEquals(2, prefs.getInt("user_role", 0))
        assertEquals("ana@biogran.test", prefs.getString("user_email", null))
        assertEquals("41234567", prefs.getString("user_dni", null))
        // The photo address is the server base without "api/".
        assertEquals(backend.baseUrl.removeSuffix("api/") + "photos/2.png", prefs.getString("user_photo", null))
        assertEquals("Ana Torres", menu.text(R.id.tv_user_display_name))
    }

    @Test
    fun signInRefusesEmptyFieldsWrongCredentialsAndNetworkFailures() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val email = main.findViewById<EditText>(R.id.et_email)
        val password = main.findViewById<EditText>(R.id.et_password)
        val button = main.findViewById<View>(R.id.btn_go_to_menu)

        email.setText(CUSTOMER)
        button.performClick()
        // An empty password is caught locally, so the toast shows at once without waiting.
        assertEquals("Ingrese su correo y contraseña", latestToast())

        password.setText("wrong")
        button.performClick()
        // The server rejects the wrong password.
        waitForToast("Credenciales incorrectas")

        // A second screen is built after the address changes; the first is checked below.
        pointAtUnreachableServer()
        Robolectric.buildActivity(MainActivity::class.java).setup().get().apply {
            findViewById<EditText>(R.id.et_email).setText(CUSTOMER)
            findViewById<EditText>(R.id.et_password).setText("cliente123")
            findViewById<View>(R.id.btn_go_to_menu).performClick()
        }
        waitForToast("Error de red: no se pudo iniciar sesión")

        // After every failure, the first screen is still open, started nothing and stored no jwt.
        assertFalse(main.isFinishing)
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals("", prefs().getString("jwt", ""))
    }

    @Test
    fun aStoredSessionOpensTheMenuAtOnce() {
        signInCustomer()
        // A stored session makes a new MainActivity forward and finish at once.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(MenuActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun theMenuFollowsTheRole() {
        val customerMenu = signInCustomer()
        // The customer gets no products card.
        assertEquals(View.GONE, customerMenu.findViewById<View>(R.id.btn_products).visibility)
        assertCardsLieInTheGrid(customerMenu, R.id.btn_solicitar_visita)
        customerMenu.findViewById<View>(R.id.btn_solicitar_visita).performClick()
        assertEquals(CreateAppointmentActivity::class.java.name, waitForStarted(customerMenu).component?.className)
        customerMenu.findViewById<View>(R.id.btn_mis_visitas).performClick()
        assertEquals(VisitsActivity::class.java.name, waitForStarted(customerMenu).component?.className)

        // Clearing the customer's session lets the next sign-in screen show its form instead of
        // forwarding.
        prefs().edit().clear().commit()
        val agronomistMenu = signInAgronomist()
        assertEquals(View.GONE, agronomistMenu.findViewById<View>(R.id.btn_solicitar_visita).visibility)
        assertEquals("Mi Agenda", agronomistMenu.text(R.id.tv_mis_visitas_label))
        assertCardsLieInTheGrid(agronomistMenu, R.id.btn_products)
        agronomistMenu.findViewById<View>(R.id.btn_products).performClick()
        assertEquals(ProductsActivity::class.java.name, waitForStarted(agronomistMenu).component?.className)
        agronomistMenu.findViewById<View>(R.id.btn_mis_visitas).performClick()
        assertEquals(AgronomistScheduleActivity::class.java.name, waitForStarted(agronomistMenu).component?.className)
    }

    /** The top card across row 0, the visits card and Logout side by side in row 1, all on screen. */
    private fun assertCardsLieInTheGrid(menu: MenuActivity, topId: Int) {
        val (top, visits, logout) = listOf(topId, R.id.btn_mis_visitas, R.id.btn_logout).map { menu.findViewById<View>(it) }
        // The grid is the visible area of the logout card's parent.
        val grid = Rect().also { (logout.parent as View).getGlobalVisibleRect(it) }
        for (card in listOf(top, visits, logout)) {
            val bounds = Rect()
            // Each card must be visible, wider than zero, and inside the grid.
            assertTrue(card.getGlobalVisibleRect(bounds) && bounds.width() > 0 && grid.contains(bounds))
        }
        // The top card sits above; visits and logout share a top edge, with visits to the left.
        assertTrue(top.bottom <= visits.top && visits.top == logout.top && visits.right <= logout.left)
        // The top card spans wider than the two cards below together.
        assertTrue(top.width > visits.width + logout.width)
    }

    @Test
    fun theAgronomistDashboardCountsPendingVisitsAndWarnsOfLowStock() {
        val menu = signInAgronomist()
        // Selecting the dashboard item swaps the main content for the dashboard.
        menu.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_dashboard

        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.dashboardLayout).visibility)
        assertEquals(View.GONE, menu.findViewById<View>(R.id.linearLayout).visibility)
        // The counts load asynchronously, so both texts are awaited.
        waitUntil { menu.text(R.id.tv_dash_pending_reports) == "2 Pendientes" }
        waitUntil { menu.text(R.id.tv_alert_title) == "Alerta de Stock" }
        assertEquals("NeemGuard próximo a agotarse", menu.text(R.id.tv_alert_desc))

        menu.findViewById<View>(R.id.cv_dashboard_footer).performClick()
        val detail = follow(menu, ProductDetailActivity::class.java)
        // The footer passes the low-stock product to the detail screen.
        assertEquals("NeemGuard", (detail.intent.getSerializableExtra("product") as Product).name)
        menu.findViewById<View>(R.id.cv_dash_pending_visits).performClick()
        assertEquals(AgronomistScheduleActivity::class.java.name, waitForStarted(menu).component?.className)
    }

    @Test
    fun theCustomerDashboardCountsThisYearsVisits() {
        val menu = signInCustomer()
        menu.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_dashboard

        // The year comes from the device clock, so the expected text follows the current year.
        val year = Calendar.getInstance().get(Calendar.YEAR)
        waitUntil { menu.text(R.id.tv_alert_desc) == "Has recibido 3 visitas este $year" }
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.customerDashContent).visibility)
        assertEquals(View.GONE, menu.findViewById<View>(R.id.agronomistDashContent).visibility)
    }

    @Test
    fun theProfileShowsTheStoredUserAndPhoto() {
        val menu = signInAgronomist()
        menu.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_profile

        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.profileLayout).visibility)
        assertEquals("Ana Torres", menu.text(R.id.tv_profile_header_name))
        // The stored role is shown as its label.
        assertEquals("Agrónomo", menu.text(R.id.tv_profile_header_role))
        assertEquals("912345678", menu.text(R.id.tv_profile_phone))
        assertEquals("Av. Los Olivos 120, Lima", menu.text(R.id.tv_profile_address))
        assertEquals("2025-06-01", menu.text(R.id.tv_profile_created_at))
        val avatar = menu.findViewById<ImageView>(R.id.iv_profile_avatar)
        // Coil cross-fades from the placeholder to the photo that the server holds, a green square.
        waitUntil {
            // The safe casts keep the check false until the cross-fade holds the loaded bitmap.
            val photo = ((avatar.drawable as? CrossfadeDrawable)?.end as? BitmapDrawable)?.bitmap
            photo?.getPixel(photo.width / 2, photo.height / 2) == Color.rgb(0x2E, 0x7D, 0x32)
        }
    }

    @Test
    fun logoutClearsTheSessionAlsoWhenTheCallFails() {
        val menu = signInCustomer()
        menu.findViewById<View>(R.id.btn_logout).performClick()
        follow(menu, MainActivity::class.java)
        assertTrue(menu.isFinishing)
        // The jwt reads back as empty text, not the null default, so the key is blanked rather
        // than removed.
        assertEquals("", prefs().getString("jwt", null))

        val offlineMenu = signInCustomer()
        // The server becomes unreachable before logout; the session is still cleared and sign-in
        // opens.
        pointAtUnreachableServer()
        offlineMenu.findViewById<View>(R.id.btn_logout).performClick()
        follow(offlineMenu, MainActivity::class.java)
        assertEquals("", prefs().getString("jwt", null))
    }
}

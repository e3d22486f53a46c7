/*
 * Checks the menu's alert for newly booked visits. book posts a visit directly through the API,
 * then idles the main looper so the pushed alert reaches the open menu.
 */
package com.alex.biogranapp

import android.os.Looper
import android.view.View
import com.alex.biogranapp.io.ApiService
import com.alex.biogranapp.model.Visit
import com.alex.biogranapp.ui.AgronomistScheduleActivity
import com.alex.biogranapp.ui.MenuActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LiveAlertTest : AppTestSupport() {

    /** Books an hour with the backend, which pushes the alert; returns once it is queued for the app. */
    private fun book(agronomistId: Int, hour: Int) {
        val visit = Visit(1, agronomistId, "2031-03-03", "%02d:00".format(hour), "%02d:00".format(hour + 1), 60, "")
        assertTrue(ApiService.create().storeVisit(visit).execute().isSuccessful)
        // Idling delivers the queued alert before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aNewVisitForTheUserRaisesTheAlert() {
        // A booking made before sign-in must not raise the alert afterwards.
        book(2, 9)
        val menu = signInAgronomist()
        val alert = menu.findViewById<View>(R.id.cv_firebase_alert)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, alert.visibility)

        book(2, 10)
        // A booking for agronomist 2, the signed-in user, shows the alert naming the customer.
        assertEquals(View.VISIBLE, alert.visibility)
        assertEquals("Se ha agendado una nueva visita con: Carlos Quispe", menu.text(R.id.tv_firebase_alert_msg))
        // Tapping the alert hides it and opens the schedule.
        alert.performClick()
        assertEquals(View.GONE, alert.visibility)
        assertTrue(waitForStarted(menu).component?.className == AgronomistScheduleActivity::class.java.name)

        book(2, 11)
        // The close button also hides a fresh alert.
        menu.findViewById<View>(R.id.btn_close_firebase_alert).performClick()
        assertEquals(View.GONE, alert.visibility)
    }

    @Test
    fun anotherUsersVisitOrAClosedMenuRaisesNothing() {
        val menu = signInAgronomist()
        shadowOf(Looper.getMainLooper()).idle()
        // A visit for agronomist 3 does not alert agronomist 2.
        book(3, 9)
        assertEquals(View.GONE, menu.findViewById<View>(R.id.cv_firebase_alert).visibility)

        val closed = Robolectric.buildActivity(MenuActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // After the menu is destroyed, a matching booking leaves its alert hidden.
        closed.pause().stop().destroy()
        book(2, 9)
        assertEquals(View.GONE, closed.get().findViewById<View>(R.id.cv_firebase_alert).visibility)
    }
}

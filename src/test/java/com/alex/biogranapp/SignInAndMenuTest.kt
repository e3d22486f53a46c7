package com.alex.biogranapp

import android.view.View
import android.widget.EditText
import com.alex.biogranapp.ui.MainActivity
import com.alex.biogranapp.ui.MenuActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SignInAndMenuTest : AppTestSupport() {

    @Test
    fun signInStoresTheSessionAndOpensTheMenu() {
        val menu = signInAgronomist()

        assertEquals(2, prefs().getInt("user_id", -1))
        assertEquals(2, prefs().getInt("user_role", 0))
        assertTrue(prefs().getString("jwt", "")!!.isNotEmpty())
        assertEquals("Ana Torres", menu.text(R.id.tv_user_display_name))
    }
}

package com.alex.biogranapp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import backend.BackendStandIn
import com.alex.biogranapp.data.local.AppDatabase
import com.alex.biogranapp.ui.MainActivity
import com.alex.biogranapp.ui.MenuActivity
import com.alex.biogranapp.util.PreferenceHelper
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Base of the app's tests: each test gets a fresh backend stand-in on loopback, with the app pointed
 * at it, and a fresh Room database.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestSupport {
    lateinit var backend: BackendStandIn

    @Before
    fun startBackend() {
        backend = BackendStandIn.start()
        System.setProperty("biogran.api.url", backend.baseUrl)
    }

    @After
    fun stopBackend() {
        backend.stop()
        // The database is a process-wide singleton; the next test gets a new one.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let { field ->
            (field.get(null) as AppDatabase?)?.close()
            field.set(null, null)
        }
        RuntimeEnvironment.getApplication().deleteDatabase("biogran_database")
    }

    fun pointAtUnreachableServer() = System.setProperty("biogran.api.url", "http://127.0.0.1:1/api/")

    /** Runs the main looper until [condition] holds, as the app's network and Room work finishes. */
    fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "condition not met in time" }
            Thread.sleep(10)
        }
    }

    fun latestToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun waitForToast(text: String) = waitUntil { latestToast() == text }

    fun prefs() = PreferenceHelper.defaultPrefs(RuntimeEnvironment.getApplication())

    /** Starts the activity that [from] started last, as the system would. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        val intent = waitForStarted(from)
        check(intent.component?.className == type.name) { "started ${intent.component?.className}" }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun waitForStarted(from: Activity): Intent {
        var intent: Intent? = null
        waitUntil { intent = shadowOf(from).nextStartedActivity; intent != null }
        return intent!!
    }

    /** Signs in through the sign-in screen and returns the menu that it opens. */
    fun signIn(email: String, password: String): MenuActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<EditText>(R.id.et_email).setText(email)
        main.findViewById<EditText>(R.id.et_password).setText(password)
        main.findViewById<View>(R.id.btn_go_to_menu).performClick()
        return follow(main, MenuActivity::class.java)
    }

    fun signInCustomer() = signIn(CUSTOMER, "cliente123")

    fun signInAgronomist() = signIn(AGRONOMIST, "agro123")

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** The texts of a list's rows, each row's TextViews joined by " | ". */
    fun rowsOf(list: ViewGroup): List<String> {
        list.measure(exactly(1080), exactly(10_000))
        list.layout(0, 0, 1080, 10_000)
        return (0 until list.childCount).map { textsOf(list.getChildAt(it)).joinToString(" | ") }
    }

    private fun exactly(size: Int) = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)

    fun textsOf(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { textsOf(view.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        const val CUSTOMER = "cliente@biogran.test"
        const val AGRONOMIST = "ana@biogran.test"
        const val OTHER_AGRONOMIST = "luis@biogran.test"
    }
}

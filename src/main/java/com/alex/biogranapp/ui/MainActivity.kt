/*
 * Signs the user in and keeps the session in shared preferences. onCreate checks the stored jwt
 * first: a non-empty one forwards to the menu without inflating the form. Otherwise the button
 * runs performLogin, which posts the credentials. Only a fully valid answer is saved by
 * createSessionPreference before goToMenu replaces this screen. Every other outcome stays here
 * with a toast.
 */
package com.alex.biogranapp.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.alex.biogranapp.R
import com.alex.biogranapp.io.ApiService
import com.alex.biogranapp.io.response.LoginResponse
import com.alex.biogranapp.util.PreferenceHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {

    private val apiService by lazy { ApiService.create() }

    private val preferences by lazy { PreferenceHelper.defaultPrefs(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A stored session goes straight to the menu; logout clears the jwt and comes back here.
        if (PreferenceHelper.get(preferences, "jwt", "").isNotEmpty()) {
            goToMenu()
            // Returning skips inflating a layout for an activity that is already finishing.
            return
        }

        setContentView(R.layout.activity_main)

        findViewById<Button>(R.id.btn_go_to_menu).setOnClickListener {
            performLogin()
        }
    }

    private fun performLogin() {
        // The email is trimmed but the password is not, so its spaces count.
        val email = findViewById<EditText>(R.id.et_email).text.toString().trim()
        val password = findViewById<EditText>(R.id.et_password).text.toString()

        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Ingrese su correo y contraseña", Toast.LENGTH_SHORT).show()
            return
        }

        apiService.postlogin(email, password).enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                val loginResponse = response.body()
                // All five must hold: a 2xx code, a body, the success flag, a user and a non-empty
                // jwt.
                if (response.isSuccessful && loginResponse != null && loginResponse.success
                    && loginResponse.user != null && !loginResponse.jwt.isNullOrEmpty()
                ) {
                    createSessionPreference(loginResponse)
                    goToMenu()
                } else if (response.isSuccessful || response.code() == 401) {
                    Toast.makeText(this@MainActivity, "Credenciales incorrectas", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@MainActivity, "Error en servidor: ${response.code()}", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                Toast.makeText(this@MainActivity, "Error de red: no se pudo iniciar sesión", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Ints go through set's Int branch and are read back with getInt: "user_id" by
     * CreateAppointmentActivity. Everything else is stored as text, and "jwt" is what onCreate
     * checks.
     */
    private fun createSessionPreference(loginResponse: LoginResponse) {
        val user = loginResponse.user ?: return
        PreferenceHelper.set(preferences, "jwt", loginResponse.jwt)
        PreferenceHelper.set(preferences, "user_id", user.id)
        PreferenceHelper.set(preferences, "user_role", user.role_id)
        PreferenceHelper.set(preferences, "user_name", user.name)
        PreferenceHelper.set(preferences, "user_email", user.email)
        PreferenceHelper.set(preferences, "user_dni", user.dni)
        PreferenceHelper.set(preferences, "user_phone", user.phone)
        PreferenceHelper.set(preferences, "user_address", user.address)
        // set takes no null, so a missing photo or creation date is stored as empty text.
        PreferenceHelper.set(preferences, "user_photo", user.profile_photo_url ?: "")
        PreferenceHelper.set(preferences, "user_created_at", user.created_at ?: "")
    }

    private fun goToMenu() {
        startActivity(Intent(this, MenuActivity::class.java))
        // Finishing here means Back from the menu does not return to sign-in.
        finish()
    }
}

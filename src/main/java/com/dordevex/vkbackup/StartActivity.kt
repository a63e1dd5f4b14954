/*
 * Entry screen: if a token is already saved in the "data" preferences, it goes straight to
 * MainActivity and finishes itself, so Back does not return to it. Otherwise it shows the login
 * button, which sets back_to_main_act and opens LoginActivity.
 */
package com.dordevex.vkbackup

import android.content.Intent
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

class StartActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityMessenger.connectActivity(this)

        if (getSharedPreferences("data", MODE_PRIVATE).getString("token", null) != null) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_start)
        findViewById<Button>(R.id.loginButton).setOnClickListener {
            LoginActivity.back_to_main_act = true
            startActivity(Intent(this, LoginActivity::class.java))
        }
    }
}

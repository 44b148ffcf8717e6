/*
 * Applies a theme, lets content draw under dark-styled system bars, then sets SleepHelperApp as
 * the whole screen.
 */
package com.mirotro.sleephelper

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it applies when the window is created.
        setTheme(R.style.Theme_APP)
        super.onCreate(savedInstanceState)
        // A scrim colour of 0 is fully transparent, so the composable's background shows behind
        // both bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(0),
            navigationBarStyle = SystemBarStyle.dark(0)
        )
        setContent { SleepHelperApp() }
    }
}

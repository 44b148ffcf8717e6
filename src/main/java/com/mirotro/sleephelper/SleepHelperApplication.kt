package com.mirotro.sleephelper

import android.app.Application
import common.AppPrefs

/** Opens the app's settings before any activity or receiver runs. */
class SleepHelperApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppPrefs.prefs = getSharedPreferences("sleep_helper", MODE_PRIVATE)
    }
}

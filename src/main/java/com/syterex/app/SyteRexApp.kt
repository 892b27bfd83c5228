/*
 * Application entry point that sets up Hilt dependency injection for the app.
 */
package com.syterex.app

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class SyteRexApp : Hilt_SyteRexApp()

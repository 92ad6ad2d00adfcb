/*
 * Hands ToastUtilc the application context as soon as the app is created.
 */
package com.isseiaoki.simplecropview

import android.app.Application
import com.isseiaoki.simplecropview.util.ToastUtilc

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        ToastUtilc.context = this
    }
}

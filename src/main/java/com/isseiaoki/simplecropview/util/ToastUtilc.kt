/*
 * Shows short toasts through a static context, so calling show before App sets it throws.
 */
package com.isseiaoki.simplecropview.util

import android.content.Context
import android.widget.Toast

object ToastUtilc {
    // The application context, set by App when the app starts.
    lateinit var context: Context

    fun show(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}

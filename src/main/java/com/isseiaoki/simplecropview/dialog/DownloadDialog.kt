/*
 * A plain ProgressDialog subclass that adds no behaviour of its own.
 */
package com.isseiaoki.simplecropview.dialog

import android.app.ProgressDialog
import android.content.Context

class DownloadDialog(context: Context) : ProgressDialog(context)

/*
 * Shows the text from the log_summary intent extra in the text_log view. When the extra is missing
 * or empty, the view keeps the text its layout gives it.
 */
package com.lanvilia.alone.util

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textview.MaterialTextView
import com.lanvilia.alone.R

class LogViewerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log_viewer)

        val content = intent.getStringExtra("log_summary")
        if (!content.isNullOrEmpty()) {
            val textView = findViewById<MaterialTextView>(R.id.text_log)
            textView.text = content
        }
    }
}

/*
 * Finishes as soon as it is created. It serves as an empty target when the task is cleared to
 * quit.
 */
package com.cyleto.kapsam

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class QuitApplicationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        finish()
    }
}

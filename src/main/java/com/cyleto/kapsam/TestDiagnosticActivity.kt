package com.cyleto.kapsam

import android.os.Bundle

/**
 * The diagnostic workflow with Diagnostic.testMode on.
 */
class TestDiagnosticActivity : DiagnosticActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        diagnostic.testMode = true
        super.onCreate(savedInstanceState)
    }
}

/*
 * Extends the battery test data with a test duration, null until set.
 */
package com.cyleto.kapsam.diagnostic

class TestBatterieAvance: TestBatterie() {
    var dureeTest : DureeTest? = null
}

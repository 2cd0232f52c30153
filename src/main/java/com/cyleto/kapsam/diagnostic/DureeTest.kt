/*
 * Names the test-duration options that a diagnostic can be run with.
 */
package com.cyleto.kapsam.diagnostic

enum class DureeTest
{
    DEBUG, RAPIDE, STANDARD, PRECIS
}

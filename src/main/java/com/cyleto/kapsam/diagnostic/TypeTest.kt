package com.cyleto.kapsam.diagnostic

/**
 * Kind of test run: simple battery, advanced battery or alternator.
 */
enum class TypeTest{
    BATTERIE_SIMPLE,
    BATTERIE_AVANCE,
    ALTERNATEUR
}

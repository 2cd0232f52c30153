/*
 * Pairs a row's display label with the exact command string sent to the peripheral.
 */
package com.cyleto.kapsam.test

class TestCommand(val name:String, val command:String)

/*
 * Appends a 16-bit CRC to a string as four uppercase hex digits, computed bit by bit with
 * polynomial 0x1021 from a start value of 0xFFFF, through one lazily created shared instance.
 */
package com.talderia.wframework.bluetooth_low_energy.character

class CRC16CCITT {
    private object Holder {
        val instance = CRC16CCITT()
    }

    companion object {
        val instance: CRC16CCITT
            get() = Holder.instance
    }

    fun appendCRC(data: String): String {
        val bytes = data.toByteArray().map { it.toInt() and 0xFF }.toTypedArray()
        var crc = 0xFFFF
        for (byte in bytes) {
            var curByte = byte
            for (i in 0..7) {
                // b is set when the CRC's top bit differs from the byte's top bit. The masks keep
                // the two values within 16 and 8 bits.
                val b = ((crc shr 15) xor (curByte shr 7))
                crc = crc shl 1
                crc = crc and 0xFFFF
                if (b > 0) {
                    crc = crc xor 0x1021
                    crc = crc and 0xFFFF
                }
                curByte = curByte shl 1
                curByte = curByte and 0xFF
            }
        }

        val crcAsHex = String.format("%04x", crc).uppercase()
        return "$data$crcAsHex"
    }
}

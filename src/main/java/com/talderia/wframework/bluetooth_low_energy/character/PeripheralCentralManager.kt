/*
 * Frames text commands sent to a peripheral and checks the replies that come back. A command is
 * wrapped as "<" plus data plus CRC plus ">" and written through the transparent characteristic. A
 * reply is cut at its first ">", split on ";", matched against the expected command, and accepted
 * only if recomputing the CRC over its fields rebuilds it exactly. Every outcome is returned as a
 * Response, with error text in values when success is false.
 */
package com.talderia.wframework.bluetooth_low_energy.character

import android.util.Log
import com.talderia.wframework.bluetooth_low_energy.Peripheral
import com.talderia.wframework.bluetooth_low_energy.PeripheralCentralManager

fun PeripheralCentralManager.sendCharacterCommand(toPeripheral: Peripheral, data: String) {
    val cmd = "<${CRC16CCITT.instance.appendCRC(data)}>"
    Log.d("CRC", cmd)
    toPeripheral.writeTransparentCharacteristic(cmd.toByteArray())
}

fun PeripheralCentralManager.decodeResponse(expectedCommand: String, data: ByteArray): Response {
    val response = Response().apply { success = false }
    // Everything after the first ">" is dropped. The ">" is added back so that the framing checks
    // and the frame comparison below see one closed frame.
    val dataAsString = String(data).split(">").first() + ">"
    val expectedCommandAsString = expectedCommand.split(";").first()
    // For "@O;", replies without "@" are also accepted; the command check below matches them by
    // prefixing "@".
    if ((dataAsString.startsWith("<@") && dataAsString.endsWith(">"))
        || (expectedCommand == "@O;" && dataAsString.startsWith("<") && dataAsString.endsWith(">"))) {
        val dataAsStringSplit = dataAsString.split(";")
        val command = dataAsStringSplit.first().replace("<", "")
        val crc = dataAsStringSplit.last().replace("<", "")
        // Only the first two fields between the command and the CRC are kept. A reply with more
        // fields therefore never equals the rebuilt frame.
        val firstValue = if (dataAsStringSplit.size > 2) dataAsStringSplit[1] else null
        val secondValue = if (dataAsStringSplit.size > 3) dataAsStringSplit[2] else null

        if (command != expectedCommandAsString && (expectedCommand != "@O;" || "@$command" != expectedCommandAsString)) {
            response.values = listOf(ResponseValue(">!< Réponse d'une autre commande, attendu $expectedCommandAsString reçu $dataAsString"))
            return response
        }

        var dataWithoutCRC = "$command;"
        if (firstValue != null) dataWithoutCRC += "$firstValue;"
        if (secondValue != null) dataWithoutCRC += "$secondValue;"

        // The whole rebuilt frame is compared, so both the CRC and the exact field text must
        // match.
        val crcCalculated = "<${CRC16CCITT.instance.appendCRC(dataWithoutCRC)}>"
        if (crcCalculated == dataAsString) {
            val values: MutableList<ResponseValue> = ArrayList()
            if (firstValue != null)  values.add(ResponseValue(firstValue))
            if (secondValue != null)  values.add(ResponseValue(secondValue))

            response.values = values.toList()
            response.success = true
            return response
        } else {
            response.values = listOf(ResponseValue(">!< Mauvais CRC $dataAsString"))
            return response
        }
    } else {
        response.values = listOf(ResponseValue(">!< Réponse sans chevrons reçue $dataAsString"))
        return response
    }
}

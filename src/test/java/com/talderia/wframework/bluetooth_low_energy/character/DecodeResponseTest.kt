/*
 * Checks CRC16CCITT.appendCRC and decodeResponse, which accepts a tester reply only when it is
 * framed in angle brackets, answers the command that was sent and carries a matching CRC. An
 * accepted reply yields one ResponseValue per hex field. A rejected one yields success false and a
 * single value holding the error message followed by the reply.
 */
package com.talderia.wframework.bluetooth_low_energy.character

import com.talderia.wframework.bluetooth_low_energy.PeripheralCentralManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 16: the tester's framed replies "<@X;[VVVV;]CRC>" checked with CRC16CCITT. */
@RunWith(RobolectricTestRunner::class)
class DecodeResponseTest {
    private val manager = PeripheralCentralManager.instance
    /**
     * Builds a valid reply: appendCRC adds four uppercase hex digits to the body.
     */
    private fun frame(body: String) = "<${CRC16CCITT.instance.appendCRC(body)}>"
    private fun decode(expected: String, reply: String) = manager.decodeResponse(expected, reply.toByteArray())

    @Test
    fun repliesAreDecodedOnlyWhenFramedForTheCommandWithTheirCrc() {
        assertEquals("12345678929B1", CRC16CCITT.instance.appendCRC("123456789"))
        assertEquals("é7ACB", CRC16CCITT.instance.appendCRC("é")) // UTF-8 bytes C3 A9, 0x80 and above
        assertEquals("<@B;0320;047C>", frame("@B;0320;"))

        val none = decode("@E;", frame("@E;"))
        assertTrue(none.success); assertEquals(0, none.values.size)
        val one = decode("@M;0002;", frame("@M;0002;") + "<@M;") // what follows the first frame is dropped
        assertTrue(one.success); assertEquals(listOf(2L), one.values.map { it.valueAsLong })
        val two = decode("@K;", frame("@K;0001;00FF;"))
        assertTrue(two.success); assertEquals(listOf(1L, 255L), two.values.map { it.valueAsLong })
        // The LED status may come back without its '@'.
        for (reply in listOf(frame("O;0311;"), frame("@O;0311;"))) {
            val leds = decode("@O;", reply)
            assertTrue(reply, leds.success)
            // 0x0311 has bits 0, 4, 8 and 9 set, which is the list valueAsBitSet gives.
            assertEquals(listOf(0, 4, 8, 9), leds.values.single().valueAsBitSet!!.stream().toArray().toList())
        }

        // Rejected in turn: a reply to @B when @T was sent, a CRC off by one, a B reply without
        // its '@', and a reply missing its '<'. The last two share the missing-brackets message.
        for ((expected, reply, error) in listOf(
            Triple("@T;", "<@B;0320;047C>", ">!< Réponse d'une autre commande, attendu @T reçu <@B;0320;047C>"),
            Triple("@B;", "<@B;0320;047D>", ">!< Mauvais CRC <@B;0320;047D>"),
            Triple("@B;", frame("B;0320;"), ">!< Réponse sans chevrons reçue " + frame("B;0320;")),
            Triple("@B;", "@B;0320;047C", ">!< Réponse sans chevrons reçue @B;0320;047C>"))) {
            val r = decode(expected, reply)
            assertFalse(reply, r.success)
            assertEquals(error, r.values.single().valueAsText)
        }
        // ResponseValue reads its text as hex. Text that is not hex gives null for both the number
        // and the bit set.
        assertEquals(31L, ResponseValue("1F").valueAsLong)
        ResponseValue("zz").let { assertNull(it.valueAsLong); assertNull(it.valueAsBitSet) }
    }
}

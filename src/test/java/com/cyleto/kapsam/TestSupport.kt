package com.cyleto.kapsam

import android.Manifest
import android.content.Context
import androidx.core.content.FileProvider
import com.cyleto.kapsam.diagnostic.AppDatabase
import com.cyleto.tester.TesterDevice
import com.talderia.wframework.bluetooth_low_energy.Peripheral
import com.talderia.wframework.bluetooth_low_energy.PeripheralCentralManager
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper (timers of the app run on real threads, frames every 20 ms) until cond holds. */
fun waitUntil(what: String, timeoutMs: Long = 20000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** Runs the main looper's pending messages while about ms of real time pass, for what the app's timers post meanwhile. */
fun runMainLooperFor(ms: Long) = repeat((ms / 20).toInt()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

/** The phone as a user has it: Bluetooth on and the permissions the app asks for granted. */
fun setUpPhone() {
    // Static state outlives a test's app under Robolectric: each test starts like a fresh process, with no
    // tester in the manager, no database of another test's files, no FileProvider roots of another files dir.
    PeripheralCentralManager.instance.run {
        disconnect(false); connectedPeripheral = null; serviceMessenger = null
        registeredPeripherals.clear(); foundPeripherals.clear(); discoveredPeripherals.clear(); registeredPeripheralsLoaded = false
    }
    AppDatabase.destroyInstance()
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    BluetoothAdapter.getDefaultAdapter().enable()
    // No server of the app's is reachable from here: its settings point at a closed port of this machine.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("NEWS_SERVER", "http://127.0.0.1:9").putString("NOTICE_SERVER", "http://127.0.0.1:9").commit()
}

/** The texts of the visible TextViews (buttons and edits included) under root. */
fun visibleTexts(root: View): List<String> = when {
    !root.isShown -> emptyList()
    root is TextView -> listOf(root.text.toString()).filter { it.isNotBlank() }
    root is ViewGroup -> (0 until root.childCount).flatMap { visibleTexts(root.getChildAt(it)) }
    else -> emptyList()
}

/** Registers the tester as the scan screen's Add does. */
fun register(tester: TesterDevice): Peripheral = Peripheral(tester.device).also {
    PeripheralCentralManager.instance.registerPeripheral(RuntimeEnvironment.getApplication(), it)
}

/** Connects the registered tester through the manager, as the Kapsam tab's buttons do. */
fun connect(tester: TesterDevice, context: Context = RuntimeEnvironment.getApplication()): Peripheral {
    val peripheral = PeripheralCentralManager.instance.registeredPeripherals.first { it.address == tester.address }
    PeripheralCentralManager.instance.connectTo(context, peripheral)
    waitUntil("the tester connected") { peripheral.transparentDataWriteCharacteristic != null || peripheral.uartDataWriteCharacteristic != null }
    return peripheral
}

/*
 * Reads and writes the printer model and transport as lowercase strings in a preferences
 * DataStore, exposing both as Flows that re-emit whenever the stored data changes. Missing or
 * unrecognized stored values fall back to USB and QL_810W. The public transport flow combines the
 * raw stored transport with the model, so changing only the model can change the reported
 * transport.
 */
package br.com.drarenex.totem.data.printer

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/**
 * Declared at top level so every PrinterSettingsStore instance shares the single DataStore for
 * this file name.
 */
private val Context.printerDataStore by preferencesDataStore(name = "totem_printer")

/** Persists the selected printer transport and model in DataStore. */
class PrinterSettingsStore(private val context: Context) {

    // Missing or unrecognized strings map to QL_810W, so a fresh install reports that model.
    val model: Flow<PrinterModelPref> = context.printerDataStore.data.map {
        when (it[KEY_MODEL]) {
            VALUE_MODEL_QL_800 -> PrinterModelPref.QL_800
            else -> PrinterModelPref.QL_810W
        }
    }

    // WiFi is only valid on models that have it; otherwise the stored transport is normalized to USB.
    val transport: Flow<PrinterTransport> = combine(rawTransport(), model) { raw, model ->
        if (!model.supportsWifi) PrinterTransport.USB else raw
    }

    // Any stored value other than "wifi", including none, reads as USB.
    private fun rawTransport(): Flow<PrinterTransport> = context.printerDataStore.data.map {
        when (it[KEY_TRANSPORT]) {
            VALUE_WIFI -> PrinterTransport.WIFI
            else -> PrinterTransport.USB
        }
    }

    suspend fun setTransport(value: PrinterTransport) {
        // Lowercasing the enum name gives "usb" or "wifi", matching the constants rawTransport
        // compares against.
        context.printerDataStore.edit { it[KEY_TRANSPORT] = value.name.lowercase() }
    }

    suspend fun setModel(value: PrinterModelPref) {
        // Model and transport are written in one edit, so this call never leaves a model without
        // WiFi stored beside a WiFi transport.
        context.printerDataStore.edit {
            it[KEY_MODEL] = when (value) {
                PrinterModelPref.QL_810W -> VALUE_MODEL_QL_810W
                PrinterModelPref.QL_800 -> VALUE_MODEL_QL_800
            }
            // Models without WiFi support force USB.
            if (!value.supportsWifi) it[KEY_TRANSPORT] = VALUE_USB
        }
    }

    companion object {
        private const val VALUE_USB = "usb"
        private const val VALUE_WIFI = "wifi"

        private const val VALUE_MODEL_QL_810W = "ql_810w"
        private const val VALUE_MODEL_QL_800 = "ql_800"

        private val KEY_TRANSPORT = stringPreferencesKey("transport")
        private val KEY_MODEL = stringPreferencesKey("model")
    }
}

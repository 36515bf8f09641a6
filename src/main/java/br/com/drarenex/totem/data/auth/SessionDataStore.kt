package br.com.drarenex.totem.data.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** DataStore de preferências da sessão, um por processo (lido e gravado pelo [SessionStore]). */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "totem_session")

// Stand-in for Brother's lmprinter SDK (a printer maker's SDK no registry serves) and the device:
// holds only what the app calls or reads.
package com.brother.sdk.lmprinter

/** Busca na rede por [searchDuration] segundos (a stand-in não tem impressoras Wi-Fi Direct). */
class NetworkSearchOption(val searchDuration: Double, searchWiFiDirect: Boolean)

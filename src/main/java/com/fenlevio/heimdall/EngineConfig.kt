/*
 * Both flags default to true, and Engine checks them before any NFC or Bluetooth work.
 */
package com.fenlevio.heimdall

class EngineConfig(val nfcEnabled: Boolean = true,
                   val bluetoothEnabled: Boolean = true)

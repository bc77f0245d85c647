/*
 * Holds the current NDEF device and declares a native connection callback.
 */
package com.fenlevio.heimdall.ports

import com.fenlevio.heimdall.devices.NFCNDEFDevice

class NFCPortHandler {
    internal var device: NFCNDEFDevice? = null

    external fun nfcNdefDeviceConnected(port: NFCNDEFDevice)
}

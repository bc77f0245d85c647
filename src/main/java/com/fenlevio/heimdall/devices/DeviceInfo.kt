package com.fenlevio.heimdall.devices

/**
 * Class describing a connection port.
 *
 * Is used in the API calls notifying of the list of found ports.
 *
 *
 * @param[name] the port name
 * @param[address]  the port address
 * @constructor Creates a DeviceInfo with the given name and address.
 */

class DeviceInfo(@JvmField var name: String, @JvmField var address: String) {
    /**
     * Equal only when both name and address match; the Bluetooth scan handler relies on this to
     * skip devices it already found.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DeviceInfo

        if (name != other.name) return false
        if (address != other.address) return false

        return true
    }

    /**
     * Built from the same two fields as equals, so equal objects hash alike.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + address.hashCode()
        return result
    }
}

/*
 * Empty marker interface; it declares no methods or constants.
 */
package app.nfc.device;

public interface NfcSupportMarker {
}

/*
 * Immutable value object: each field is set once in the constructor. Nothing here checks that the
 * serial and the brands come only with the matching code.
 */
package app.clinic.model;

/**
 * The outcome of one data upload: 0 on success, otherwise the error code, with the pen serial and
 * the insulin brands the server sent along with code 1015.
 */
public class UploadResult {
    public final int errorCode;
    public final String penSerialFromData;
    public final String[] unsupportedBrands;

    public UploadResult(int errorCode, String penSerialFromData, String[] unsupportedBrands) {
        this.errorCode = errorCode;
        this.penSerialFromData = penSerialFromData;
        this.unsupportedBrands = unsupportedBrands;
    }
}

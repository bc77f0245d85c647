/*
 * Built from the code and text the server sends; DataEvent matches entries on the code alone.
 */
package app.clinic.core.data;

/**
 * A flag the server attaches to a reading entry. Only its code is read; the description the
 * server sends with it is shown nowhere.
 */
public class Flag {
    public final int code;

    public Flag(int code, String description) {
        this.code = code;
    }
}

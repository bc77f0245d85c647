package app.clinic.core.data;

/**
 * A flag the server attaches to a reading entry: its code and description.
 */
public class Flag {
    public final int code;
    public final String description;

    public Flag(int code, String description) {
        this.code = code;
        this.description = description;
    }
}

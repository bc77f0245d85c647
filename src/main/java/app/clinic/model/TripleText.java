/*
 * Holds three public text fields. The setters and the three-argument constructor turn null into an
 * empty string, but the fields can still be set to null directly.
 */
package app.clinic.model;

/**
 * Holds three text values; null values are stored as empty strings.
 */
public class TripleText {
    public String second;
    public String third;
    public String first;

    public TripleText() {
        // Delegates to the three-argument constructor, so all fields start as empty strings.
        this(null, null, null);
    }

    /**
     * True only when first and second are both non-null and non-empty; third is not checked.
     */
    public boolean hasFirstAndSecond() {
        return (first != null && first.length() > 0) && (second != null && second.length() > 0);
    }

    public void setSecond(String second) {
        this.second = (second == null) ? "" : second;
    }

    public void setThird(String third) {
        this.third = (third == null) ? "" : third;
    }

    public void setFirst(String first) {
        this.first = (first == null) ? "" : first;
    }

    public TripleText(String first, String second, String third) {
        this.first = (first == null) ? "" : first;
        this.second = (second == null) ? "" : second;
        this.third = (third == null) ? "" : third;
    }
}

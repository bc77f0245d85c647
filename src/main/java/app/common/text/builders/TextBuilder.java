/*
 * Wraps a StringBuilder seeded with a start text. append returns the same builder so calls chain,
 * and toString yields the text so far.
 */
package app.common.text.builders;

import java.util.Map;

/**
 * Chainable text builder.
 */
public class TextBuilder {
    private final StringBuilder text;

    private TextBuilder(String start) {
        this.text = new StringBuilder(start);
    }

    public static TextBuilder create(String start) {
        return new TextBuilder(start);
    }

    public TextBuilder append(Object value) {
        text.append(value);
        return this;
    }

    /**
     * Appends value and stores the whole text in map under key.
     */
    public static void appendAndPut(TextBuilder builder, String value, Map<String, Object> map, String key) {
        // The builder itself is changed, so a later append on it adds to the end of this value.
        map.put(key, builder.append(value).toString());
    }

    @Override
    public String toString() {
        return text.toString();
    }
}

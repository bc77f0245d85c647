package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands for the backend's JSON library: a small parser (objects become LinkedHashMap, arrays
 * ArrayList, numbers Double) and a compact writer (no spaces, as the app's checks expect).
 */
final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    static Object parse(String text) {
        Json p = new Json(text);
        Object v = p.value();
        if (p.skip() != text.length()) throw new IllegalArgumentException("trailing text at " + p.i);
        return v;
    }

    private int skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    /** Skips blanks, then takes c if it comes next. */
    private boolean take(char c) {
        if (skip() < s.length() && s.charAt(i) == c) {
            i++;
            return true;
        }
        return false;
    }

    private Object value() {
        if (take('{')) {
            Map<String, Object> m = new LinkedHashMap<>();
            while (!take('}')) {
                if (!m.isEmpty() && !take(',')) throw new IllegalArgumentException("expected , at " + i);
                String k = (String) value();
                if (!take(':')) throw new IllegalArgumentException("expected : at " + i);
                m.put(k, value());
            }
            return m;
        }
        if (take('[')) {
            List<Object> l = new ArrayList<>();
            while (!take(']')) {
                if (!l.isEmpty() && !take(',')) throw new IllegalArgumentException("expected , at " + i);
                l.add(value());
            }
            return l;
        }
        if (take('"')) {
            StringBuilder b = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    int e = "ntrbfu".indexOf(c);
                    if (e == 5) i += 4;
                    c = e == 5 ? (char) Integer.parseInt(s.substring(i - 4, i), 16) : e >= 0 ? "\n\t\r\b\f".charAt(e) : c;
                }
                b.append(c);
            }
            return b.toString();
        }
        for (String w : new String[]{"true", "false", "null"}) {
            if (s.startsWith(w, i)) {
                i += w.length();
                return w.equals("null") ? null : Boolean.valueOf(w);
            }
        }
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        return Double.valueOf(s.substring(start, i));
    }

    static String write(Object o) {
        StringBuilder b = new StringBuilder();
        write(o, b);
        return b.toString();
    }

    private static void write(Object o, StringBuilder b) {
        if (o instanceof Map) {
            String sep = "{";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                write(String.valueOf(e.getKey()), b.append(sep));
                write(e.getValue(), b.append(':'));
                sep = ",";
            }
            b.append(sep.equals("{") ? "{}" : "}");
        } else if (o instanceof Iterable) {
            String sep = "[";
            for (Object e : (Iterable<?>) o) {
                write(e, b.append(sep));
                sep = ",";
            }
            b.append(sep.equals("[") ? "[]" : "]");
        } else if (o instanceof Double) {
            double d = (Double) o;
            // A whole Double below 10^15 in magnitude is written without a fraction, so 3.0
            // becomes 3 while 2.5 stays 2.5; anything else falls back to Double.toString, which
            // prints 1e15 as 1.0E15.
            b.append(d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d));
        } else if (o == null || o instanceof Number || o instanceof Boolean) {
            b.append(o);
        } else {
            b.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }

    /** A map from alternating keys and values, in that order. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }
}

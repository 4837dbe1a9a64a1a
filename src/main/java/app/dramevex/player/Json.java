/*
 * Reads one JSON object from text and writes maps, iterables and plain values back as JSON text.
 * parseObject makes a Json instance holding the text and a cursor, and value picks what to read by
 * the next character, recursing for objects and arrays, while string and number read their kinds;
 * each step moves the cursor just past what it read. Writing is static and recursive over maps and
 * iterables, with Raw passing ready-made JSON through unchanged and quote escaping every string
 * and key.
 */
package app.dramevex.player;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Just enough JSON for the settings, the API and the update manifest: objects keep their member order,
// numbers read as Long or Double, arrays as List and objects as Map.
final class Json {
    // Text that is already JSON, written as it is.
    static final class Raw {
        /**
         * Appended verbatim with no checking, so this text must itself be valid JSON or the output
         * is not.
         */
        final String json;
        Raw(String json) { this.json = json; }
    }

    // One JSON object, or IllegalArgumentException for anything else.
    static Map<String, Object> parseObject(String text) {
        // Null is read as empty text, which then fails the check for an opening brace.
        Json p = new Json(text == null ? "" : text);
        p.space();
        // Checking for the brace before parsing rejects a top-level array, string or number.
        if (!p.more() || p.text.charAt(p.at) != '{') throw new IllegalArgumentException("Not a JSON object");
        Object value = p.value();
        p.space();
        // Whitespace after the object is allowed; anything else is refused.
        if (p.more()) throw new IllegalArgumentException("Text after the JSON object");
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) value;
        return map;
    }

    static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object v) {
        if (v == null) {
            out.append("null");
        } else if (v instanceof Raw) {
            out.append(((Raw) v).json);
        } else if (v instanceof String) {
            quote(out, (String) v);
        } else if (v instanceof Boolean || v instanceof Long || v instanceof Integer
                || v instanceof Short || v instanceof Byte) {
            // Booleans and integral types print as they are, such as 3 for an Integer.
            out.append(v);
        } else if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            // JSON has no NaN or infinity.
            out.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : String.valueOf(v));
        } else if (v instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) out.append(',');
                first = false;
                // Keys pass through String.valueOf, so a null key is written as the string "null".
                quote(out, String.valueOf(e.getKey()));
                out.append(':');
                write(out, e.getValue());
            }
            out.append('}');
        } else if (v instanceof Iterable) {
            out.append('[');
            boolean first = true;
            for (Object item : (Iterable<?>) v) {
                if (!first) out.append(',');
                first = false;
                write(out, item);
            }
            out.append(']');
        } else {
            quote(out, v.toString());
        }
    }

    private static void quote(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    // Control characters, and the two line separators that break a script, are escaped.
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        out.append('"');
    }

    // ---- Parsing -------------------------------------------------------------------------------------

    private final String text;
    /**
     * Index of the next unread character of text.
     */
    private int at;

    private Json(String text) { this.text = text; }

    private boolean more() { return at < text.length(); }

    private void space() {
        while (more() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++;
    }

    private IllegalArgumentException bad() {
        return new IllegalArgumentException("Bad JSON at " + at);
    }

    private void expect(char c) {
        space();
        if (!more() || text.charAt(at) != c) throw bad();
        at++;
    }

    private Object value() {
        space();
        if (!more()) throw bad();
        char c = text.charAt(at);
        if (c == '{') {
            at++;
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            space();
            // An empty object; otherwise every member must begin with a quoted key, which rejects
            // a trailing comma as in {"a":1,}.
            if (more() && text.charAt(at) == '}') { at++; return map; }
            for (;;) {
                space();
                if (!more() || text.charAt(at) != '"') throw bad();
                String key = string();
                expect(':');
                // A repeated key replaces the earlier value but keeps the place of the first, as
                // LinkedHashMap.put does.
                map.put(key, value());
                space();
                if (!more()) throw bad();
                // Consumes the separator whether it is a comma or the closing brace.
                char next = text.charAt(at++);
                if (next == '}') return map;
                if (next != ',') throw bad();
            }
        }
        if (c == '[') {
            at++;
            List<Object> list = new ArrayList<Object>();
            space();
            if (more() && text.charAt(at) == ']') { at++; return list; }
            for (;;) {
                list.add(value());
                space();
                if (!more()) throw bad();
                char next = text.charAt(at++);
                if (next == ']') return list;
                if (next != ',') throw bad();
            }
        }
        if (c == '"') return string();
        // Literals are matched as prefixes, so tru falls to number and fails, while anything after
        // a literal is caught by the enclosing object or array check.
        if (text.startsWith("true", at)) { at += 4; return Boolean.TRUE; }
        if (text.startsWith("false", at)) { at += 5; return Boolean.FALSE; }
        if (text.startsWith("null", at)) { at += 4; return null; }
        return number();
    }

    /**
     * Precondition: at is on the opening quote.
     */
    private String string() {
        at++; // the opening quote
        StringBuilder out = new StringBuilder();
        for (;;) {
            if (!more()) throw bad();
            char c = text.charAt(at++);
            if (c == '"') return out.toString();
            // Raw control characters such as a newline must arrive escaped.
            if (c < 0x20) throw bad();
            if (c != '\\') { out.append(c); continue; }
            if (!more()) throw bad();
            char e = text.charAt(at++);
            switch (e) {
                case '"': case '\\': case '/': out.append(e); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u':
                    if (at + 4 > text.length()) throw bad();
                    try { out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); }
                    catch (NumberFormatException x) { throw bad(); }
                    at += 4;
                    break;
                default: throw bad();
            }
        }
    }

    private Object number() {
        int start = at;
        if (more() && text.charAt(at) == '-') at++;
        int digits = at;
        while (more() && Character.isDigit(text.charAt(at))) at++;
        // The check is at == digits, or a leading 0 with more digits: a lone minus or 01 is
        // refused, while 0 and -0 pass; evaluating at == digits first keeps charAt(digits) in
        // range.
        if (at == digits || text.charAt(digits) == '0' && at - digits > 1) throw bad();
        boolean fraction = false;
        if (more() && text.charAt(at) == '.') {
            fraction = true;
            int from = ++at;
            while (more() && Character.isDigit(text.charAt(at))) at++;
            if (at == from) throw bad();
        }
        if (more() && (text.charAt(at) == 'e' || text.charAt(at) == 'E')) {
            fraction = true;
            at++;
            if (more() && (text.charAt(at) == '+' || text.charAt(at) == '-')) at++;
            int from = at;
            while (more() && Character.isDigit(text.charAt(at))) at++;
            if (at == from) throw bad();
        }
        String n = text.substring(start, at);
        // A fraction or exponent always gives a Double, so -3e2 reads as -300.0, and an integer
        // too long for a long, such as 12345678901234567890, also falls back to a Double.
        if (!fraction) {
            try { return Long.valueOf(n); } catch (NumberFormatException tooLong) { /* read as a double */ }
        }
        return Double.valueOf(n);
    }
}

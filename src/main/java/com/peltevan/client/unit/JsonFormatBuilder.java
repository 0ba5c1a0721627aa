/*
 * Collects string key and value pairs in a HashMap and getString writes them as one flat JSON
 * object in which every value is a quoted string. Adding an existing key replaces its value, and
 * the output order follows HashMap iteration, not the order of add calls.
 */
package com.peltevan.client.unit;

import java.util.HashMap;
import java.util.Map;

public class JsonFormatBuilder {
    HashMap<String, String> obj = new HashMap<String, String>();

    public void add(String key, String content) {
        obj.put(key, content);
    }

    public String getString() {
        StringBuilder sbJson = new StringBuilder();

        sbJson.append("{");

        int counter = 0;
        for (Map.Entry<String, String> entry : obj.entrySet()) {
            if (counter > 0)
                sbJson.append(",");
            sbJson.append("\"" + escape(entry.getKey()) + "\"");
            sbJson.append(":");
            sbJson.append("\"" + escape(entry.getValue()) + "\"");
            counter++;
        }

        sbJson.append("}");
        return sbJson.toString();
    }

    // Escapes backslashes, quotes and control characters so values cannot break the JSON string
    private static String escape(String value) {
        if (value == null)
            return null;
        // Backslashes are doubled before quotes are escaped, so the backslash added for each quote
        // is not doubled again.
        String escaped = value.replace("\\", "\\\\").replace("\"", "\\\"");
        StringBuilder sb = new StringBuilder();
        for (char c : escaped.toCharArray()) {
            if (c < 0x20)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }
}

/*
 * A single left-to-right scan. At each '&' it looks for the next ';' and tries to decode the text
 * in between. When that fails, the '&' is copied and the scan moves on by one character.
 */
package com.dordavio.quicksimplegallery.classes;

/**
 * Turns XML character references back into characters: the five named entities and numeric
 * references such as "&#233;" or "&#xE9;". Anything else is kept as it is.
 */
public class EscapeXml {

    public static String unescapeXML(String text) {
        // With no '&', the same string is returned without copying.
        if (text == null || text.indexOf('&') == -1)
            return text;

        StringBuilder result = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // The nearest ';' is taken, so "&amp x;" tries "amp x", which fails, and the '&' is
            // kept.
            int end = c == '&' ? text.indexOf(';', i) : -1;
            String replacement = end == -1 ? null : getCharacter(text.substring(i + 1, end));
            if (replacement == null) {
                result.append(c);
                i++;
            } else {
                result.append(replacement);
                // The scan goes on after the ';' and never rereads its output, so "&amp;lt;" gives
                // "&lt;", not "<".
                i = end + 1;
            }
        }
        return result.toString();
    }

    /**
     * Returns null when the entity is not one this class knows.
     */
    private static String getCharacter(String entity) {
        switch (entity) {
            case "lt": return "<";
            case "gt": return ">";
            case "amp": return "&";
            case "quot": return "\"";
            case "apos": return "'";
        }
        if (entity.length() < 2 || entity.charAt(0) != '#')
            return null;
        try {
            boolean hex = entity.charAt(1) == 'x' || entity.charAt(1) == 'X';
            // "#233" is read as decimal 233 and "#xE9" as hex E9; both give "é".
            int codePoint = Integer.parseInt(entity.substring(hex ? 2 : 1), hex ? 16 : 10);
            return new String(Character.toChars(codePoint));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

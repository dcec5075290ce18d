/*
 * Loads a table of strings from a resource on the first lookup and fills numbered placeholders in
 * them. get reads the whole resource into the static array once, split at newlines, and indexes
 * it. format calls get and then substitutes each argument for every occurrence of its placeholder.
 */
package com.ea.blockd;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * The string table: /strings.txt, UTF-8, one string a line, read once on first use.
 */
final class LocalizedStrings {

    private static String[] strings;

    static String get(int index) {
        // If reading fails, load returns an empty array rather than null, so the load is not tried
        // again and every index then throws.
        if (strings == null) {
            strings = load("/strings.txt");
        }
        return strings[index];
    }

    /**
     * String index with {0}, {1} … replaced by args[0], args[1] ….
     */
    static String format(int index, String[] args) {
        String text = get(index);
        for (int arg = 0; arg < args.length; arg++) {
            String key = "{" + arg + "}";
            // String.valueOf turns a null argument into the text "null".
            String value = String.valueOf(args[arg]);
            int at = 0;
            // Searching resumes after the inserted value, so a value that contains the key is not
            // replaced again; "{0}-{0}" with "a" gives "a-a".
            while ((at = text.indexOf(key, at)) >= 0) {
                text = text.substring(0, at) + value + text.substring(at + key.length());
                at += value.length();
            }
        }
        return text;
    }

    private static String[] load(String name) {
        Vector lines = new Vector();
        try {
            InputStream in = LocalizedStrings.class.getResourceAsStream(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int read;
            while ((read = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            int end;
            // Only \n splits lines, so a \r before it stays on the line; a trailing newline adds
            // no empty entry, and a last line without one is added below.
            while ((end = text.indexOf('\n', start)) >= 0) {
                lines.addElement(text.substring(start, end));
                start = end + 1;
            }
            if (start < text.length()) {
                lines.addElement(text.substring(start));
            }
        } catch (Exception ex) {
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}

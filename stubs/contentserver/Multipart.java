// Part of the content server stand-in: its multipart/form-data reader.
package contentserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small multipart/form-data reader for the content server stand-in: text parts go into a field
 * map, parts with a filename into a list.
 */
class Multipart {
    static class Part {
        String field;
        String fileName;
        byte[] bytes;
    }

    static List<Part> parse(byte[] body, String contentType, Map<String, String> fields) {
        List<Part> files = new ArrayList<>();
        String boundary = param(contentType, "boundary");
        if (boundary == null) {
            return files;
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            // "--" after the delimiter closes the body
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int dataStart = headersEnd + 4;
            int dataEnd = next - 2; // CRLF before the next delimiter
            byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
            System.arraycopy(body, dataStart, data, 0, data.length);
            String disposition = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                    disposition = line;
                }
            }
            String name = param(disposition, "name");
            String fileName = param(disposition, "filename");
            if (name != null) {
                if (fileName == null) {
                    fields.put(name, new String(data, StandardCharsets.UTF_8));
                } else {
                    Part part = new Part();
                    part.field = name;
                    part.fileName = fileName;
                    part.bytes = data;
                    files.add(part);
                }
            }
            pos = next;
        }
        return files;
    }

    /** Value of `key=value` or `key="value"` in a header line, or null. */
    private static String param(String header, String key) {
        if (header == null) {
            return null;
        }
        Matcher m = Pattern.compile("(?i)(?:^|;)\\s*" + Pattern.quote(key) + "\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^;\\s]*))").matcher(header);
        if (!m.find()) {
            return null;
        }
        if (m.group(2) != null) {
            return m.group(2);
        }
        // Quoted: undo backslash escapes and the %22/%0D/%0A form that HTML forms and OkHttp use
        return m.group(1).replaceAll("\\\\(.)", "$1").replace("%22", "\"").replace("%0D", "\r").replace("%0A", "\n");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}

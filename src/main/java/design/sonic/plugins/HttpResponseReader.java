/*
 * Parses one HTTP response from a stream: the status line, then headers up to the first blank
 * line, then a body of Content-Length bytes. Each step reads from the same BufferedReader, so this
 * order decides where each part begins.
 */
package design.sonic.plugins;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class HttpResponseReader {

    private HashMap<String, String> headers;

    private String body = null;

    private int statusCode = 0;

    public HttpResponseReader(InputStream input) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));

        this.statusCode = readStatusLine(reader);

        this.headers = readHeaders(reader);

        String contentLengthHeader = this.headers.get("Content-Length");

        // The header name must match Content-Length exactly; without it the body stays null.
        if (contentLengthHeader != null) {
            int contentLength = Integer.parseInt(contentLengthHeader);

            this.body = readBody(reader, contentLength);
        }
    }

    private String readBody(BufferedReader reader, int contentLength) throws IOException {
        int byteSize = 0;
        StringBuilder body = new StringBuilder();

        // The count is in UTF-8 bytes, not chars: with a Content-Length of 3, "aé" stops after two
        // chars (1 + 2 bytes).
        while (byteSize < contentLength) {
            int nextChar = reader.read();
            // A stream that ends early yields a shorter body rather than an error.
            if (nextChar == -1) {
                break;
            }
            String character = new String(Character.toChars(nextChar));
            // A surrogate is one half of a character that takes 4 bytes in UTF-8.
            byteSize += Character.isSurrogate((char) nextChar) ? 2 : character.getBytes("UTF-8").length;
            body.append(character);
        }

        return body.toString();
    }

    private HashMap<String, String> readHeaders(BufferedReader reader) throws IOException {
        HashMap<String, String> headers = new HashMap<>();

        String headerLine = reader.readLine();
        // A null line also ends the headers, so a stream that closes mid-header still returns the
        // headers read so far.
        while (headerLine != null && headerLine.trim().length() > 0) {
            // Splits on every colon, so a value containing ':' keeps only its first part; the space
            // after the colon is trimmed.
            String[] keyValue = headerLine.split(":");
            headers.put(keyValue[0], keyValue[1].trim());
            headerLine = reader.readLine();
        }

        return headers;
    }

    private int readStatusLine(BufferedReader reader) throws IOException {
        String statusLine = reader.readLine();

        String[] splitStatusLine = statusLine.split(" ");

        // The code is the second space-separated token, so "HTTP/1.1 200 OK" gives 200.
        return Integer.parseInt(splitStatusLine[1]);
    }

    public String getBody() {
        return this.body;
    }
}

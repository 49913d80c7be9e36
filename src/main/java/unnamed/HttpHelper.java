/*
 * Static helpers for speaking HTTP over raw streams and for reading servlet requests.
 * readHttpHeader copies an incoming header, up to its blank line, into a memory stream the caller
 * can parse, while the body stays in the original stream. The write methods each emit a fixed
 * status line and header block, and writeBinaryResponse also sends the body. The rest read a
 * request parameter with a fallback or reduce the User-Agent header to an operating-system or
 * browser label. Nothing is kept between calls.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public final class HttpHelper  {
    
    // reads up to and including the blank line that ends the header
    public static InputStream readHttpHeader(InputStream in) throws IOException {
        // If 8192 bytes arrive without a blank line, the loop stops and those bytes are returned
        // with no error, so a longer header comes back cut off.
        int HEADER_MAX_SIZE = 8192;
        byte b[] = new byte[HEADER_MAX_SIZE];
        int i = 0;
        int m = 0;
        byte by;
        // m counts how much of the sequence CR LF CR LF (13, 10, 13, 10) has just been seen. For
        // the tail "Host: x\r\n\r\n", m goes 1, 2, 3, 4 and the loop ends; any other byte resets
        // it to 0.
        while (m < 4 && i < HEADER_MAX_SIZE)  {
            by = (byte)in.read();
            // read returns -1 at end of stream, and the cast keeps it as -1, so a connection
            // closed before the blank line raises EOFException.
            if (by < 0)
                throw new EOFException();
            b[i++] = by;
            switch (m)  {
                case 0:
                case 2:
                    if (by == 13)  {
                        m++;
                        break;
                    }
                    m = 0;
                    break;

                case 1:
                case 3:
                    if (by == 10)  {
                        m++;
                        break;
                    }
                    m = 0;
                    break;
            }
        }
        return new ByteArrayInputStream(b, 0, i);
    }

    /**
     * Content-Length 2 matches the two body bytes of OK, so changing the body means changing that
     * header too.
     */
    public static void writeOkResponse(OutputStream output) throws IOException {
        String break_line = "\r\n";
        output.write((new StringBuffer())
                    .append("HTTP/1.0 200 OK").append(break_line)
                    .append("Content-Length: 2").append(break_line)
                    .append("Content-Type: text/html").append(break_line)
                    .append(break_line).append("OK")
                    .toString()
                    .getBytes()
        );
        output.flush();
    }

    /**
     * Sends headers only, with no Content-Length; the caller writes the image bytes afterwards and
     * the HTTP/1.0 client reads until the connection closes.
     */
    public static void writeJpegResponse(OutputStream output) throws IOException {
        String break_line = "\r\n";
        output.write((new StringBuffer())
                    .append("HTTP/1.0 200 OK").append(break_line)
                    .append("Pragma: no-cache").append(break_line)
                    .append("Cache-Control: no-cache").append(break_line)
                    .append("Content-Type: image/jpeg").append(break_line)
                    .append(break_line)
                    .toString()
                    .getBytes()
        );
        output.flush();
    }

    /**
     * contentType is placed into the header verbatim, so it must be a single line without CR or
     * LF.
     */
    public static void writeTypedResponse(OutputStream output, String contentType) throws IOException {
        String break_line = "\r\n";
        output.write((new StringBuffer())
                    .append("HTTP/1.0 200 OK").append(break_line)
                    .append("Pragma: no-cache").append(break_line)
                    .append("Cache-Control: no-cache").append(break_line)
                    .append("Content-Type: ").append(contentType).append(break_line)
                    .append(break_line)
                    .toString()
                    .getBytes()
        );
        output.flush();
    }

    /**
     * Announces HTTP/1.1 chunked transfer encoding, so everything the caller writes afterwards
     * must be framed as chunks, ending with a zero-length chunk.
     */
    public static void writeChunkedResponse(OutputStream output) throws IOException {
        String break_line = "\r\n";
        output.write((new StringBuffer())
                    .append("HTTP/1.1 200 OK").append(break_line)
                    .append("Pragma: no-cache").append(break_line)
                    .append("Cache-Control: no-cache").append(break_line)
                    .append("Content-Type: text/plain").append(break_line)
                    .append("Transfer-Encoding: chunked").append(break_line)
                    .append(break_line)
                    .toString()
                    .getBytes()
        );
        output.flush();
    }

    /**
     * Advertises a fixed Content-Length of 1000000000 bytes whatever the caller then writes.
     */
    public static void writeDownloadResponse(OutputStream output) throws IOException {
        String break_line = "\r\n";
        output.write((new StringBuffer())
                    .append("HTTP/1.0 200 OK").append(break_line)
                    .append("Pragma: no-cache").append(break_line)
                    .append("Cache-Control: no-cache").append(break_line)
                    .append("Content-Length: 1000000000").append(break_line)
                    .append("Content-Type: application/octet-stream").append(break_line)
                    .append(break_line)
                    .toString()
                    .getBytes()
        );
        output.flush();
    }

    /**
     * len sets both the Content-Length header and how many bytes of buff are sent, so it must lie
     * between 0 and buff.length.
     */
    public static void writeBinaryResponse(OutputStream output, byte buff[], int len) throws IOException {
        String break_line = "\r\n";
        output.write((new StringBuffer())
                    .append("HTTP/1.0 200 OK").append(break_line)
                    .append("Content-Length: ").append(len).append(break_line)
                    .append("Content-Type: application/octet-stream").append(break_line)
                    .append(break_line)
                    .toString()
                    .getBytes()
        );
        output.write(buff, 0, len);
        output.flush();
    }

    /**
     * Falls back only when the parameter is absent; a parameter sent with an empty value comes
     * back as the empty string.
     */
    public static String getParameterOrDefault(ServletRequest request, String param, String defaultValue) {
        String str = request.getParameter(param);
        if (str != null)
            return str;
        else
            return defaultValue;
    }

    /**
     * Checks run in order and the first match wins, so a string naming Windows beats Linux and
     * X11. For a Mac, the text from "mac os" up to the next ';' or ')' is returned: "(Macintosh;
     * U; PPC Mac OS X; en)" yields "Mac OS X".
     */
    private static String detectOperatingSystem(String f) {
        String s = f.toLowerCase();
        if (s.indexOf("win95") > -1)
            return "Windows";
        if (s.indexOf("win98") > -1)
            return "Windows";
        if (s.indexOf("windows") > -1)
            return "Windows";
        if (s.indexOf("linux") > -1)
            return "Linux";
        if (s.indexOf("x11") > -1)
            return "UNIX";
        int i = s.indexOf("mac os");
        if (i > -1)  {
            // The index found in the lower-cased copy is applied to the original string, so the
            // returned label keeps its original capitals.
            String s1 = f.substring(i).trim();
            int j = s1.indexOf(";");
            if (j > -1)
                s1 = s1.substring(0, j);
            j = s1.indexOf(")");
            if (j > -1)
                s1 = s1.substring(0, j);
            return s1;
        }
        // Reached only when "mac os" is absent, so a string with just "Macintosh" gives Mac.
        if (s.indexOf("mac") > -1)
            return "Mac";
        else
            return "Unknown";
    }

    /**
     * Expects lower-case input, which getBrowser supplies. Order decides overlaps: a string with
     * both "opera" and "msie" is Opera, and any string left over that contains "mozilla" is
     * reported as Netscape.
     */
    private static String detectBrowser(String s) {
        if (s.indexOf("opera") > -1)
            return "Opera";
        if (s.indexOf("msie") > -1)
            return "Internet Explorer";
        if (s.indexOf("safari") > -1)
            return "Safari";
        if (s.indexOf("netscape") > -1)
            return "Netscape";
        if (s.indexOf("mozilla") > -1)
            return "Netscape";
        else
            return "Unknown";
    }

    public static String getOperatingSystem(HttpServletRequest httprequest) {
        String s = httprequest.getHeader("user-agent");
        // A request without a User-Agent header yields Unknown without reaching the parser.
        if (s == null)
            return "Unknown";
        return detectOperatingSystem(s);
    }

    public static String getBrowser(HttpServletRequest httprequest) {
        String s = httprequest.getHeader("user-agent");
        if (s == null)
            return "Unknown";
        // Lower-cases here because detectBrowser matches lower-case words only, whereas
        // detectOperatingSystem lower-cases for itself.
        return detectBrowser(s.toLowerCase());
    }

    public  HttpHelper() {  }
}

package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * Reads the text EncodedWriter writes: "utf8" is modified UTF-8 without the length prefix,
 * "unicode" big-endian UTF-16 without a byte order mark, "iso8859_1" one byte per character.
 */
public final class EncodedReader extends Reader {
  private InputStream in;

  private int encoding;

  public EncodedReader(InputStream in, String encoding) throws UnsupportedEncodingException {
    this.in = in;
    encoding = encoding.toLowerCase();
    if ("utf8".equals(encoding)) {
      this.encoding = UTF8;
    }
    else if ("unicode".equals(encoding)) {
      this.encoding = UNICODE;
    }
    else if ("iso8859_1".equals(encoding)) {
      this.encoding = ISO8859_1;
    }
    else {
      throw new UnsupportedEncodingException(encoding);
    }
  }

  /**
   * One character, or -1 at the end of the stream.
   */
  private int readChar() throws IOException {
    int b = in.read();
    if (b < 0) {
      return -1;
    }
    switch (encoding) {
    case UNICODE:
      int low = in.read();
      return low < 0 ? -1 : (b << 8) | low;
    case UTF8:
      if ((b & 0x80) == 0) {
        return b;
      }
      if ((b & 0xE0) == 0xC0) {
        return ((b & 0x1F) << 6) | (in.read() & 0x3F);
      }
      int b2 = in.read();
      int b3 = in.read();
      return ((b & 0x0F) << 12) | ((b2 & 0x3F) << 6) | (b3 & 0x3F);
    default:
      return b;
    }
  }

  public final int read(char[] cbuf, int off, int len) throws IOException {
    int n = 0;
    while (n < len) {
      int c = readChar();
      if (c < 0) {
        break;
      }
      cbuf[off + n++] = (char) c;
    }
    return n == 0 && len > 0 ? -1 : n;
  }

  /**
   * The next line without its "\n" (a "\r" before it is dropped too), or null at the end.
   */
  public final String readLine() throws IOException {
    StringBuffer line = new StringBuffer();
    int c = readChar();
    if (c < 0) {
      return null;
    }
    while (c >= 0 && c != '\n') {
      line.append((char) c);
      c = readChar();
    }
    int length = line.length();
    if (length > 0 && line.charAt(length - 1) == '\r') {
      line.setLength(length - 1);
    }
    return line.toString();
  }

  public final void close() throws IOException {
    in.close();
  }

  private static final int ISO8859_1 = 0;

  private static final int UTF8 = 10;

  private static final int UNICODE = 20;
}

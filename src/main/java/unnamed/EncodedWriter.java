/*
 * Buffers characters in memory and writes them to the wrapped stream only on flush() or close(),
 * encoded as UTF-8, two-byte big-endian Unicode or ISO-8859-1. The encoding name is matched
 * case-insensitively against three spellings, and any other name fails in the constructor.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

//字符编码处理类
public final class EncodedWriter extends Writer {
  private OutputStream out;
  
  /**
   * Holds one of the ISO8859_1, UTF8 or UNICODE codes below, fixed by the constructor.
   */
  private int encoding;

  private StringBuffer buffer = new StringBuffer();

  public EncodedWriter(OutputStream out, String encoding) throws UnsupportedEncodingException {
    this.out = out;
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
   * Only appends; Writer's other write methods end up here, so nothing reaches the stream before
   * flush().
   */
  public final void write(char[] cbuf, int off, int len) {
    buffer.append(cbuf, off, len);
  }

  public final void flush() throws IOException {
    switch (encoding) {
    case UNICODE:
      char[] sbuffer = buffer.toString().toCharArray();
      for (int i = 0, length = sbuffer.length; i < length; i++) {
        // High byte first, with no byte-order mark; 'A' (0x0041) becomes 00 41.
        out.write((int)sbuffer[i] >>> 8);
        out.write(sbuffer[i]);
      }
      break;
    case UTF8:
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(stream);
      // writeUTF produces modified UTF-8 and throws if the encoded text exceeds 65535 bytes.
      dout.writeUTF(buffer.toString());
      stream.close();
      byte[] abuffer = stream.toByteArray();
      // skip the two-byte length prefix written by writeUTF
      out.write(abuffer, 2, abuffer.length - 2);
      break;
    case ISO8859_1:
      out.write(buffer.toString().getBytes("ISO8859_1"));
      break;
    }
    // Cleared only after a successful write, so text stays buffered if encoding or writing throws.
    buffer.setLength(0);
  }

  /**
   * Flushes but does not close the wrapped stream.
   */
  public final void close() throws IOException {
    flush();
  }

  private static final int ISO8859_1 = 0;

  private static final int UTF8 = 10;

  private static final int UNICODE = 20;
}

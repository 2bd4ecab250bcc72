package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One mail of the mail list. Record: int recordId, UTF title (the sender), long timestamp,
 * int state (0 = unread), int hasPrize (non-zero = an attachment waits). The body comes later
 * with the mail's detail reply (setContent).
 */
public final class MailEntry {
    public int recordId;
    public String title;
    public long timestamp;
    public int state;
    public int hasPrize;
    public String content;

    public MailEntry(DataInputStream in) throws IOException {
        this.recordId = in.readInt();
        this.title = in.readUTF();
        this.timestamp = in.readLong();
        this.state = in.readInt();
        this.hasPrize = in.readInt();
    }

    public final void setContent(String text) {
        this.content = text;
    }

    /**
     * The DataGrid row: sender, then a read mark.
     */
    public final Object[] toRow() {
        return new Object[] {this.title, this.state == 0 ? "\u672a\u8bfb" : "\u5df2\u8bfb"};
    }
}

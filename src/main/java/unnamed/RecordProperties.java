/*
 * A Hashtable of string keys and values that saves itself as one text record in an MIDP record
 * store, one key=value line per entry, written and read through the configured text encoding.
 * loadFromRecordStore opens the store, parses the record it picks into this table and closes it;
 * saveToRecordStore serialises the table and overwrites record 1. Each of those public calls opens
 * and closes the store itself, so recordStore is set only while one of them runs. On failure the
 * store is closed and the original exception is thrown on unchecked.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordProperties extends Hashtable
{
    private String storeName;
    private RecordStore recordStore;
    private String encoding = "";

    public RecordProperties(String storeName, String encoding)
    {
        this.storeName = storeName;
        this.encoding = encoding;
    }

    private void open() throws RecordStoreException
    {
        this.recordStore = RecordStore.openRecordStore(this.storeName, true);
        if (this.recordStore.getNumRecords() <= 0)
        {
            // A new store gets a 512-byte record so that record 1 exists for setRecord in
            // saveToRecordStore.
            this.recordStore.addRecord(new byte[512], 0, 512);
        }
    }

    private void close() throws RecordStoreException
    {
        if (this.recordStore != null)
        {
            this.recordStore.closeRecordStore();
            this.recordStore = null;
        }
    }

    private void closeQuietly()
    {
        try
        {
            close();
        }
        catch (Throwable ignored)
        {
        }
    }

    public final String getString(String key, String defaultValue)
    {
        Object value = this.get(key);
        if (value == null)
        {
            return defaultValue;
        }
        else
        {
            return (String)value;
        }
    }

    public final void loadProperties(InputStream stream) throws IOException
    {
        EncodedReader reader = new EncodedReader(stream, encoding);
        String line = reader.readLine();

        while (line != null)
        {
            String trimmed;
            String[] entry = null;
            // After trimming, blank lines and lines starting with # or ! are skipped as comments.
            if (line != null && (trimmed = line.trim()).length() != 0 &&
                    !trimmed.startsWith("#") && !trimmed.startsWith("!"))
            {
                // Only the first = splits the line, so "a = b=c" gives key a and value b=c.
                int separator = trimmed.indexOf("=");
                if (separator == -1)
                {
                    // A line without = becomes a key with an empty value.
                    entry = new String[]{trimmed, ""};
                }
                else
                {
                    String key = trimmed.substring(0, separator).trim();
                    String value = trimmed.substring(separator + 1).trim();
                    entry = new String[]{key, value};
                }
            }
            if (entry != null)
            {
                // A later line with the same key replaces the earlier value.
                put(entry[0], entry[1]);
            }
            line = reader.readLine();
        }
    }

    public final void loadFromRecordStore()
    {
        RecordEnumeration enumeration = null;
        try
        {
            open();
            enumeration = this.recordStore.enumerateRecords(null, null, false);
            if (enumeration.numRecords() > 0)
            {
                // Reads the record whose id equals the record count; with a single record that is
                // record 1, the one saveToRecordStore writes.
                byte[] buffer = recordStore.getRecord(enumeration.numRecords());
                if (buffer != null)
                {
                    ByteArrayInputStream stream = new ByteArrayInputStream(buffer);
                    loadProperties(stream);
                    stream.close();
                }
            }
            enumeration.destroy();
            close();
        }
        catch (Throwable thrown)
        {
            // The enumeration is still null if open or enumerateRecords failed, so it is destroyed
            // only when it was created.
            if (enumeration != null)
            {
                try
                {
                    enumeration.destroy();
                }
                catch (Throwable ignored)
                {
                }
            }
            closeQuietly();
            // The exception leaves unchecked with its original type, so callers need no throws
            // clause.
            throw rethrow(thrown);
        }
    }

    private void writeProperties(OutputStream stream, String comment) throws IOException
    {
        Writer out = new EncodedWriter(stream, encoding);
        Enumeration keys = this.keys();
        while (keys.hasMoreElements())
        {
            Object key = keys.nextElement();
            // Writing fails with a ClassCastException if any value in the table is not a String.
            String value = (String)this.get(key);
            // Entries come out in Hashtable enumeration order, not load order, each ending in a
            // single newline; the comment argument is not written.
            out.write(new StringBuffer().append(key).append("=").append(value).append("\n").toString());
        }
        out.flush();
    }

    public final void saveToRecordStore()
    {
        try
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The whole text is built in memory before the store is opened, so a failure while
            // encoding leaves the store unopened and unchanged.
            writeProperties(stream, null);
            stream.close();
            byte[] data = stream.toByteArray();
            this.open();
            // Overwrites record 1 in place, which open creates in a new store.
            this.recordStore.setRecord(1, data, 0, data.length);
            this.close();
        }
        catch (Throwable thrown)
        {
            closeQuietly();
            throw rethrow(thrown);
        }
    }

    // Passes a checked exception on without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast to T is erased at run time, so the Throwable is thrown as it is; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}

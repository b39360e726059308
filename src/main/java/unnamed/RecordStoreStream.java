/*
 * Reads and writes big-endian primitives and modified UTF-8 strings in a growable byte buffer,
 * backed either by record 1 of a record store or by a static cache of buffers keyed by name. open
 * loads record 1 into the buffer, reads and writes then move a shared position, and close writes
 * the first size bytes back to record 1 and closes the store. openInMemory takes the cached buffer
 * instead, and close puts it back in the cache. The mode passed to open is a bit set: 1 permits
 * reads, 2 permits writes and 4 creates the store if needed.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreStream {

    private String recordName;
    private RecordStore recordStore;
    /**
     * Bits from open: 1 permits reads, 2 permits writes, 4 creates. In-memory buffers ignore it
     * and allow both.
     */
    private int openMode;
    /**
     * Working copy of the record; after growth its length can exceed size.
     */
    private byte[] buffer;
    /**
     * Next byte to read or write; reads and writes share it.
     */
    private int position;
    /**
     * Count of valid bytes; reads stop here, and close saves only this many.
     */
    private int size;
    private boolean inMemory;
    /**
     * Shared by all instances. close stores the buffer array itself, so an in-memory stream and
     * its cache entry use one array until a write grows it.
     */
    private static Hashtable memoryCache = new Hashtable();

    /**
     * Uses the current name, so call it between opening and close; close sets the name to null.
     */
    public final void evictCached() {
        memoryCache.remove(recordName);
    }

    public static void evictCached(String name) {
        memoryCache.remove(name);
    }

    /**
     * Does not call close or reset position, so close any earlier target first; after close,
     * position is 0. A new name reads as 1024 zero bytes, because size is the whole buffer length.
     */
    public final void openInMemory(String name) {
        inMemory = true;
        recordName = name;

        if (memoryCache.containsKey(name)) {
            buffer = (byte[])memoryCache.get(name);
        } else {
            buffer = new byte[1024];
        }

        size = buffer.length;
    }

    /**
     * Closes any earlier target first, which saves it. Returns false when the store cannot be
     * opened or record 1 cannot be read.
     */
    public final boolean open(String name, int mode) {
        close();
        recordName = name;
        openMode = mode;

        try {
            if ((mode & 4) != 0) {
                recordStore = RecordStore.openRecordStore(name, true);

                if (recordStore.getNumRecords() > 0) {
                    // A store closed before anything was written holds an empty record 1, which
                    // getRecord returns as null.
                    if ((buffer = recordStore.getRecord(1)) == null) {
                        buffer = new byte[0];
                    }
                    size = buffer.length;
                } else {
                    // A new store gets a one-byte record 1, so close has a record to update with
                    // setRecord. size is still 0 from close, so the stream starts empty.
                    buffer = new byte[1024];
                    recordStore.addRecord(buffer, 0, 1);
                }
            } else {
                recordStore = RecordStore.openRecordStore(name, false);
                if ((buffer = recordStore.getRecord(1)) == null) {
                    buffer = new byte[0];
                }
                size = buffer.length;
            }

            return true;
        } catch (RecordStoreException e) {
            // A store that opened but has no record 1 is not kept open by this instance.
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e2) {
                    e2.printStackTrace();
                }
                recordStore = null;
            }
            return false;
        }
    }

    /**
     * Saves before closing: record 1 is rewritten with the first size bytes even when the store
     * was opened read-only. Failures are printed, not thrown, and the other fields are cleared
     * afterwards so the instance can be opened again.
     */
    public final void close() {
        if (recordStore != null) {
            if (recordStore != null) {
                try {
                    recordStore.setRecord(1, buffer, 0, size);
                } catch (InvalidRecordIDException e) {
                    e.printStackTrace();
                } catch (RecordStoreNotOpenException e) {
                    e.printStackTrace();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            }

            try {
                recordStore.closeRecordStore();
                recordStore = null;
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }

        // The whole buffer is cached, including bytes past size, and the next openInMemory takes
        // its full length as size.
        if (inMemory) {
            if (memoryCache.containsKey(recordName)) {
                memoryCache.remove(recordName);
            }

            memoryCache.put(recordName, buffer);
        }

        inMemory = false;
        recordName = null;
        openMode = 0;
        buffer = null;
        position = 0;
        size = 0;
    }

    /**
     * Returns false when the platform refuses, for example when no store has that name.
     */
    public static boolean deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    /**
     * Returns -1 past size instead of throwing, so multi-byte readers can check all their bytes at
     * once. It throws IOException when neither a readable store nor an in-memory buffer is open.
     */
    private int readUnsignedByte() throws IOException {
        if ((recordStore == null || (openMode & 1) == 0) && !inMemory) {
            throw new IOException();
        } else if (position >= size) {
            return -1;
        } else {
            return buffer[position++] & 255;
        }
    }

    public final boolean readBoolean() throws IOException {
        int b;
        if ((b = readUnsignedByte()) < 0) {
            throw new EOFException();
        } else {
            return b != 0;
        }
    }

    public final byte readByte() throws IOException {
        int b;
        if ((b = readUnsignedByte()) < 0) {
            throw new EOFException();
        } else {
            return (byte)b;
        }
    }

    /**
     * The sign comes from the cast: bytes 255, 254 give 65534, which becomes -2.
     */
    public final short readShort() throws IOException {
        return (short)readUnsignedShort();
    }

    /**
     * Big-endian: bytes 1, 2 give 258. OR-ing the two results is negative only if either was -1,
     * so one test catches the end of data; a byte already read stays consumed.
     */
    private int readUnsignedShort() throws IOException {
        int b1 = readUnsignedByte();
        int b2 = readUnsignedByte();

        if ((b1 | b2) < 0) {
            throw new EOFException();
        } else {
            return (b1 << 8) + b2;
        }
    }

    /**
     * The same big-endian pattern over four bytes: 0, 0, 1, 0 gives 256.
     */
    public final int readInt() throws IOException {
        int b1 = readUnsignedByte();
        int b2 = readUnsignedByte();
        int b3 = readUnsignedByte();
        int b4 = readUnsignedByte();

        if ((b1 | b2 | b3 | b4) < 0) {
            throw new EOFException();
        } else {
            return (b1 << 24) + (b2 << 16) + (b3 << 8) + b4;
        }
    }

    /**
     * Decodes a two-byte length followed by that many bytes of modified UTF-8, the format
     * DataInput.readUTF uses. All bytes are copied out before decoding, so a short buffer fails
     * with EOFException before any character is built.
     */
    public final String readUTF() throws IOException {
        int length = readUnsignedShort();
        char[] charArray = new char[length];
        byte[] byteArray = new byte[length];
        int pos = 0;
        int count = 0;

        if ((recordStore == null || (openMode & 1) == 0) && !inMemory) {
            throw new IOException();
        } else if (0 <= byteArray.length && length >= 0 && length + 0 <= byteArray.length && length + 0 >= 0) {
            int remaining;
            if (length != 0) {
                if ((remaining = size - position) < length) {
                    throw new EOFException();
                }

                System.arraycopy(buffer, position, byteArray, 0, length);
                position += length;
            }

            while (pos < length) {
                int c;
                // The top four bits of the lead byte set the sequence length: 0 to 7 mean one
                // byte, 12 and 13 two, 14 three; 8 to 11 and 15 are rejected.
                switch ((c = byteArray[pos] & 255) >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    pos++;
                    charArray[count++] = (char)c;
                    break;
                case 12:
                case 13:
                    pos += 2;

                    if (pos > length) {
                        throw new UTFDataFormatException();
                    }

                    byte b2;
                    if (((b2 = byteArray[pos - 1]) & 192) != 128) {
                        throw new UTFDataFormatException();
                    }

                    // Bytes 195, 169 give (3 << 6) | 41 = 233.
                    charArray[count++] = (char)((c & 31) << 6 | b2 & 63);
                    break;
                case 14:
                    pos += 3;

                    if (pos > length) {
                        throw new UTFDataFormatException();
                    }

                    byte second = byteArray[pos - 2];
                    byte third = byteArray[pos - 1];

                    if ((second & 192) == 128 && (third & 192) == 128) {
                        charArray[count++] = (char)((c & 15) << 12 | (second & 63) << 6 | third & 63);
                    } else {
                        throw new UTFDataFormatException();
                    }
                    break;
                default:
                    throw new UTFDataFormatException();
                }
            }

            return new String(charArray, 0, count);
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * When full, grows the buffer to position + 1024, copying only the first size bytes. Writing
     * inside the data overwrites it; writing past size extends size.
     */
    public final void writeByte(int v) throws IOException {
        if ((recordStore == null || (openMode & 2) == 0) && !inMemory) {
            throw new IOException();
        } else {
            if (position >= buffer.length) {
                byte[] newBuffer = new byte[position + 1024];
                System.arraycopy(buffer, 0, newBuffer, 0, size);
                buffer = newBuffer;
            }

            buffer[position++] = (byte)v;
            if (position > size) {
                size = position;
            }
        }
    }

    public final void writeBoolean(boolean v) throws IOException {
        writeByte(v ? 1 : 0);
    }

    public final void write(int v) throws IOException {
        writeByte(v);
    }

    /**
     * Big-endian: 258 is written as 1, then 2.
     */
    public final void writeShort(int v) throws IOException {
        writeByte(v >>> 8 & 255);
        writeByte(v & 255);
    }

    public final void writeInt(int v) throws IOException {
        writeByte(v >>> 24);
        writeByte(v >>> 16 & 255);
        writeByte(v >>> 8 & 255);
        writeByte(v & 255);
    }

    /**
     * Measures the encoded length first and rejects strings over 65535 encoded bytes before
     * anything is written. Characters 1 to 127 take one byte, 0 and 128 to 2047 take two, and the
     * rest take three, so 0 becomes 192, 128 and the output never holds a zero byte.
     */
    public final void writeUTF(String s) throws IOException {
        int strlen = s.length();
        int utflen = 0;
        char[] utfbuffer = new char[strlen];
        s.getChars(0, strlen, utfbuffer, 0);

        for (int i = 0; i < strlen; i++) {
            char c;
            if ((c = utfbuffer[i]) >= 1 && c <= 127) {
                ++utflen;
            } else if (c > 2047) {
                utflen += 3;
            } else {
                utflen += 2;
            }
        }

        if (utflen > 65535) {
            throw new UTFDataFormatException();
        } else {
            byte[] utfbytes = new byte[utflen + 2];
            int index = 0;
            utfbytes[index++] = (byte)(utflen >>> 8);
            utfbytes[index++] = (byte)utflen;

            for (int i = 0; i < strlen; i++) {
                char c;
                if ((c = utfbuffer[i]) >= 1 && c <= 127) {
                    utfbytes[index++] = (byte)c;
                } else if (c > 2047) {
                    utfbytes[index++] = (byte)(224 | (c >> 12 & 15));
                    utfbytes[index++] = (byte)(128 | (c >> 6 & 63));
                    utfbytes[index++] = (byte)(128 | (c & 63));
                } else {
                    utfbytes[index++] = (byte)(192 | (c >> 6 & 31));
                    utfbytes[index++] = (byte)(128 | (c & 63));
                }
            }

            int count = utfbytes.length;
            if ((recordStore == null || (openMode & 2) == 0) && !inMemory) {
                throw new IOException();
            } else if (utfbytes == null) {
                throw new NullPointerException();
            } else if (0 <= utfbytes.length && count >= 0 && count + 0 <= utfbytes.length && count + 0 >= 0) {
                if (count != 0) {
                    // Grows by at least 1024 bytes: at position 1000 in a 1024-byte buffer, 30
                    // bytes need 1030, and the new buffer is 2024 long.
                    if (position + count >= buffer.length) {
                        byte[] newBuffer = new byte[position + (1024 > count ? 1024 : count)];
                        System.arraycopy(buffer, 0, newBuffer, 0, size);
                        buffer = newBuffer;
                    }

                    System.arraycopy(utfbytes, 0, buffer, position, count);
                    position += count;
                    if (position > size) {
                        size = position;
                    }
                }
            } else {
                throw new IndexOutOfBoundsException();
            }
        }
    }
}

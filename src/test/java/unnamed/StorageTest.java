/*
 * Builds small files in the program's own formats byte by byte, a hashed .rc archive, a .db table
 * and compiled scripts, writes them as resources through Host, and reads them back through
 * ResourceArchive, DataTable, SpriteRenderer and RecordStoreStream. The record store tests delete
 * or evict the store names they use, so a rerun starts from an empty store. writeScriptArchive,
 * cat and writeString are the byte builders the tests share.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The readers of the game's own file formats and its record store, as the program uses them. */
@RunWith(Host.class)
public class StorageTest {

    @Test
    public void saveRecordIsReadBackFromTheRecordStore() throws IOException {
        // Clears any store left by an earlier run; the result is not checked, since the store may
        // not exist.
        RecordStoreStream.deleteStore("test_save");
        RecordStoreStream out = new RecordStoreStream();
        // The same stream type is opened with 7 before the writes and with 1 before the reads.
        assertTrue(out.open("test_save", 7));
        out.writeInt(123456);
        out.writeShort(-2);
        // Non-ASCII characters in writeUTF check that the text round-trips unchanged.
        out.writeUTF("\u5730\u56fe level 3");
        out.writeBoolean(true);
        out.close();

        RecordStoreStream in = new RecordStoreStream();
        assertTrue(in.open("test_save", 1));
        assertEquals(123456, in.readInt());
        assertEquals(-2, in.readShort());
        assertEquals("\u5730\u56fe level 3", in.readUTF());
        assertTrue(in.readBoolean());
        // A read past the four values must throw EOFException, which shows the store holds exactly
        // what was written.
        try {
            in.readByte();
            fail("read past the saved data");
        } catch (java.io.EOFException expected) {
        }
        in.close();
        assertTrue(RecordStoreStream.deleteStore("test_save"));
        // Once the store is deleted, opening it for reading returns false.
        assertFalse(new RecordStoreStream().open("test_save", 1));
    }

    @Test
    public void archiveEntriesAreFoundByName() throws IOException {
        String[] names = {"begin.s", "menu.s", "a.png"};
        byte[][] bodies = {{1, 2, 3}, {4, 5}, {6}};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Archive header: a two-byte magic, two one-byte fields, two ints, then the entry count.
        out.writeShort(21059);
        out.writeByte(1);
        out.writeByte(1);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(names.length);
        int[] slots = new int[names.length];
        int[] hashes = new int[names.length];
        // Builds the hash table the reader probes: each upper-cased name's String hash, made
        // non-negative by masking the sign bit, picks a slot modulo the entry count, and a taken
        // slot moves on to the next; slots records which entry sits in each slot.
        for (int i = 0; i < names.length; i++) {
            int hash = names[i].toUpperCase().hashCode();
            int slot = (hash & Integer.MAX_VALUE) % names.length;
            while (hashes[slot] != 0) {
                slot = (slot + 1) % names.length;
            }
            hashes[slot] = hash;
            slots[slot] = i;
        }
        // Hashes go out in slot order, and the records below follow the same order.
        for (int i = 0; i < names.length; i++) {
            out.writeInt(hashes[i]);
        }
        // Bodies are stored back to back, so begin.s sits at 0 (3 bytes), menu.s at 3 (2 bytes)
        // and a.png at 5 (1 byte); each slot's record holds offset, length and a zero int.
        int[] offsets = {0, 3, 5};
        for (int i = 0; i < names.length; i++) {
            out.writeInt(offsets[slots[i]]);
            out.writeInt(bodies[slots[i]].length);
            out.writeInt(0);
        }
        for (int i = 0; i < names.length; i++) {
            out.write(bodies[i]);
        }
        Host.writeResource("test.rc", bytes.toByteArray());

        ResourceArchive archive = ResourceArchive.open("/test.rc");
        // "A.PNG" finds a.png because names were hashed upper-cased; an unknown name gives null,
        // and open on an absent file gives null.
        assertArrayEquals(new byte[] {6}, archive.getEntry("A.PNG"));
        assertArrayEquals(new byte[] {1, 2, 3}, archive.getEntry("begin.s"));
        assertArrayEquals(new byte[] {4, 5}, archive.getEntry("menu.s"));
        assertNull(archive.getEntry("missing.s"));
        archive.close();
        assertNull(ResourceArchive.open("/absent.rc"));
    }

    @Test
    public void tableRowsAreFoundByKey() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // After the magic and header fields, the 3 and 2 match the three column definitions and
        // the two rows written below.
        out.writeShort(17474);
        out.writeByte(1);
        out.writeByte(1);
        out.writeInt(0);
        out.writeByte(0);
        out.writeByte(3);
        out.writeShort(2);
        // The rows below are written as a short, a length-prefixed string and a byte, in the order
        // of these type codes; columns are named c0 to c2.
        byte[] types = {2, 4, 1};
        for (int i = 0; i < types.length; i++) {
            out.writeByte(types[i]);
            writeString(out, "c" + i);
        }
        out.writeShort(7);
        writeString(out, "sword");
        // The expected "200" shows the byte is read unsigned; read signed it would be -56.
        out.writeByte(200);
        out.writeShort(9);
        writeString(out, "shield");
        out.writeByte(5);
        Host.writeResource("test.db", bytes.toByteArray());

        DataTable table = DataTable.load("/test.db");
        assertEquals(2, table.getRowCount());
        // getRowByKey matches the first column's text, getRow indexes rows by position, and an
        // absent key gives null.
        assertArrayEquals(new String[] {"7", "sword", "200"}, table.getRowByKey("7"));
        assertArrayEquals(new String[] {"9", "shield", "5"}, table.getRow(1));
        assertNull(table.getRowByKey("8"));
    }

    /** Issue 29: a store closed before any write opens again; an in-memory stream closes twice. */
    @Test
    public void emptyAndInMemoryStreamsCloseAndOpenAgain() throws IOException {
        // A store opened and closed without a write must open again, and reading it throws
        // EOFException.
        RecordStoreStream.deleteStore("test_empty");
        RecordStoreStream store = new RecordStoreStream();
        assertTrue(store.open("test_empty", 7));
        store.close();
        assertTrue(store.open("test_empty", 7));
        try {
            store.readByte();
            fail("read from an empty store");
        } catch (java.io.EOFException expected) {
        }
        store.close();
        RecordStoreStream.deleteStore("test_empty");

        // Closing an in-memory stream twice must not fail, and reopening the same name reads back
        // 77, so the bytes stay under that name until evictCached drops them.
        RecordStoreStream memory = new RecordStoreStream();
        memory.openInMemory("test_memory");
        memory.writeInt(77);
        memory.close();
        memory.close();
        memory.openInMemory("test_memory");
        assertEquals(77, memory.readInt());
        RecordStoreStream.evictCached("test_memory");
    }

    /** Issue 29: a compressed resource hands out fewer bytes per read and skip than asked. */
    @Test
    public void archiveEntryIsReadWholeFromAChunkedStream() throws Exception {
        // A first read through the untouched archive gives the reference bytes for menu.s.
        ResourceArchive plain = ResourceArchive.open("/gamess.rc");
        byte[] menu = plain.getEntry("/gamess/menu.s");
        plain.close();
        ResourceArchive archive = ResourceArchive.open("/gamess.rc");
        // The private stream is swapped for a wrapper that hands out at most 16 bytes per read and
        // skip, so getEntry must loop over short reads and skips to return the same bytes.
        java.lang.reflect.Field field = ResourceArchive.class.getDeclaredField("stream");
        field.setAccessible(true);
        final java.io.InputStream whole = (java.io.InputStream) field.get(archive);
        field.set(archive, new java.io.InputStream() {
            public int read() throws IOException {
                return whole.read();
            }

            public int read(byte[] b, int off, int len) throws IOException {
                return whole.read(b, off, Math.min(len, 16));
            }

            public long skip(long n) throws IOException {
                return whole.skip(Math.min(n, 16));
            }
        });
        // The entry is longer than 16 bytes, so at least one short read happens.
        assertTrue(menu.length > 16);
        assertArrayEquals(menu, archive.getEntry("/gamess/menu.s"));
        archive.close();
    }

    /**
     * Issue 29: a script stores to, reads and adds to a global of another script named by symbol
     * and index (operand type 11), run by the game's loop.
     */
    @Test
    public void scriptAddressesAnotherScriptsGlobalByNameAndIndex() throws Exception {
        Host.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Globals script: a zero int, then three symbols each with its index: x at 0, arr at 1, y
        // at 2.
        out.writeInt(0);
        out.writeInt(3);
        String[] symbols = {"x", "arr", "y"};
        for (int i = 0; i < symbols.length; i++) {
            out.writeUTF(symbols[i]);
            out.writeInt(i);
        }
        out.write(new byte[16]); // maxStack, names, strings and methods: none
        // The entry's first folder names the archive, here storeglobals.rc.
        writeScriptArchive("/storeglobals/g.s", bytes.toByteArray());

        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeUTF("storeglobals/g");
        out.write(new byte[12]); // no globals, maxStack 0, no names
        // These two strings are what the operand's string indexes point to: 0 the other script, 1
        // the symbol arr.
        out.writeInt(2);
        out.writeUTF("storeglobals/g");
        out.writeUTF("arr");
        out.writeInt(1);
        out.writeUTF("main");
        out.writeInt(0);
        byte[] arr1 = {11, 0, 0, 0, 0, 1, 1, 0, 1}; // script string 0, symbol string 1, index #1
        byte[][] blocks = {cat(new byte[] {0}, arr1, new byte[] {1, 0, 7}), // mov arr[1] #7
                cat(new byte[] {0, 4, 0, 40}, arr1), // mov v40 arr[1]
                cat(new byte[] {1}, arr1, new byte[] {1, 0, 5})}; // add arr[1] #5
        // Blocks are written count first, each with its byte length. Traced: arr[1] is global 1 +
        // 1 = 2; it gets 7, v40 copies 7, and adding 5 leaves 12.
        out.writeInt(blocks.length);
        for (int i = 0; i < blocks.length; i++) {
            out.writeInt(blocks[i].length);
            out.write(blocks[i]);
        }
        writeScriptArchive("/storetest/vm.s", bytes.toByteArray());

        final DataStream script = SpriteRenderer.loadScript("/storetest/vm.s", MainCanvas.mapView);
        // The game's loop runs the method, so the test waits for mode 3 before reading the
        // results.
        script.callMethodByName("main");
        assertTrue("script ran", Host.waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return script.mode == 3;
            }
        }));
        Value[] globals = ScriptLoader.scripts[ScriptLoader.findScript("storeglobals/g")].globalVariables;
        // Global 1, the base of arr, stays 0, since only index 1 past it was addressed.
        assertEquals(0, globals[1].intValue);
        assertEquals(12, globals[2].intValue);
        assertEquals(7, script.variables[40].intValue);
        // Releases the test script's state once its variables are read.
        ScriptLoader.releaseState(script, true);
    }

    /** Issue 29: a missing or cut-short script is refused every time it is asked for. */
    @Test
    public void scriptThatCannotBeReadIsNotHandedOut() throws Exception {
        Host.start();
        writeScriptArchive("/storecut/cut.s", new byte[12]); // ends after maxStack
        // A second pass checks that a failed load leaves nothing behind that a later request would
        // return.
        for (int i = 0; i < 2; i++) {
            assertNull(SpriteRenderer.loadScript("/storecut/cut.s", MainCanvas.mapView));
            assertNull(SpriteRenderer.loadScript("/storecut/absent.s", MainCanvas.mapView));
        }
    }

    /** Puts a one-entry .rc archive on the class path, named by the entry's first folder. */
    private static void writeScriptArchive(String entry, byte[] body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Same header layout as in archiveEntriesAreFoundByName, with an entry count of 1; with
        // one slot the single hash needs no probing, and the body sits at offset 0.
        out.write(new byte[] {0x52, 0x43, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1});
        out.writeInt(entry.toUpperCase().hashCode());
        out.write(new byte[4]);
        out.writeInt(body.length);
        out.write(new byte[4]);
        out.write(body);
        // The file is named by the text between the leading slash and the next one, so
        // "/storetest/vm.s" becomes storetest.rc.
        Host.writeResource(entry.substring(1, entry.indexOf('/', 1)) + ".rc", bytes.toByteArray());
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i++) {
            bytes.write(parts[i], 0, parts[i].length);
        }
        return bytes.toByteArray();
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        // The length prefix counts bytes, two per char, so "sword" gets 10 followed by ten bytes
        // of UTF-16.
        out.writeShort(s.length() * 2);
        out.writeChars(s);
    }
}

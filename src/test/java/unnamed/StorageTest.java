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
        RecordStoreStream.deleteStore("test_save");
        RecordStoreStream out = new RecordStoreStream();
        assertTrue(out.open("test_save", 7));
        out.writeInt(123456);
        out.writeShort(-2);
        out.writeUTF("\u5730\u56fe level 3");
        out.writeBoolean(true);
        out.close();

        RecordStoreStream in = new RecordStoreStream();
        assertTrue(in.open("test_save", 1));
        assertEquals(123456, in.readInt());
        assertEquals(-2, in.readShort());
        assertEquals("\u5730\u56fe level 3", in.readUTF());
        assertTrue(in.readBoolean());
        try {
            in.readByte();
            fail("read past the saved data");
        } catch (java.io.EOFException expected) {
        }
        in.close();
        assertTrue(RecordStoreStream.deleteStore("test_save"));
        assertFalse(new RecordStoreStream().open("test_save", 1));
    }

    @Test
    public void archiveEntriesAreFoundByName() throws IOException {
        String[] names = {"begin.s", "menu.s", "a.png"};
        byte[][] bodies = {{1, 2, 3}, {4, 5}, {6}};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(21059);
        out.writeByte(1);
        out.writeByte(1);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(names.length);
        int[] slots = new int[names.length];
        int[] hashes = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            int hash = names[i].toUpperCase().hashCode();
            int slot = (hash & Integer.MAX_VALUE) % names.length;
            while (hashes[slot] != 0) {
                slot = (slot + 1) % names.length;
            }
            hashes[slot] = hash;
            slots[slot] = i;
        }
        for (int i = 0; i < names.length; i++) {
            out.writeInt(hashes[i]);
        }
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
        out.writeShort(17474);
        out.writeByte(1);
        out.writeByte(1);
        out.writeInt(0);
        out.writeByte(0);
        out.writeByte(3);
        out.writeShort(2);
        byte[] types = {2, 4, 1};
        for (int i = 0; i < types.length; i++) {
            out.writeByte(types[i]);
            writeString(out, "c" + i);
        }
        out.writeShort(7);
        writeString(out, "sword");
        out.writeByte(200);
        out.writeShort(9);
        writeString(out, "shield");
        out.writeByte(5);
        Host.writeResource("test.db", bytes.toByteArray());

        DataTable table = DataTable.load("/test.db");
        assertEquals(2, table.getRowCount());
        assertArrayEquals(new String[] {"7", "sword", "200"}, table.getRowByKey("7"));
        assertArrayEquals(new String[] {"9", "shield", "5"}, table.getRow(1));
        assertNull(table.getRowByKey("8"));
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        out.writeShort(s.length() * 2);
        out.writeChars(s);
    }
}

package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Loader and api class for within-resources files.
 * This class handles the loading and unpacking of data table files.
 */
public final class DataTable {
	/** The total number of rows in the DataTable. */
	private int rows;
	/** The total number of columns in the DataTable. */
	private int columns;
	/** Array of column types, where each element represents the data type of the corresponding column. */
	private byte[] columnTypes;
	/** Map for indexing rows by their keys. */
	private Hashtable indexByKey;
	/** Array to hold the actual column data, where each element is an array of values. */
	private Object[] columnData;

	/**
	 * Instantiates a new data table.
	 */
	private DataTable() {
	}

	/**
	 * Load.
	 *
	 * @param filename
	 *            the filename
	 * @return the data table
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static DataTable load(String filename) throws IOException {
		// Header: 2-byte magic (big-endian), version byte, flags byte, 4 skipped bytes, index
		// column byte, column count byte, 2-byte row count. Bit 7 of flags selects byte order for
		// the rest of the file; the low four bits give the string encoding.
		DataTable table = null;
		InputStream stream = null;
		try {
			stream = filename.getClass().getResourceAsStream(filename);
			if (stream == null) {
				return null;
			}
			int magic = DataTable.readShort(stream, 0);
			int version = DataTable.readByte(stream);
			int flags = DataTable.readByte(stream);
			int byteOrder = (flags & 0x80) >> 7;
			int stringType = flags & 0xf;
			DataTable.readInt(stream, byteOrder); // Skip an unused header field
			int indexColumn = DataTable.readByte(stream);
			int columns = DataTable.readByte(stream);
			int rows = DataTable.readShort(stream, byteOrder);
			// Checks run only after the whole header is read, so a file too short for the header
			// throws EOFException instead of returning null.
			if (magic != 17474) {
				return null;
			}
			if (stringType != 1) {
				return null;
			}
			if (version != 1) {
				return null;
			}
			if (indexColumn < 0 || indexColumn >= columns) {
				return null;
			}
			// Each column header is a type byte then a name string. Types 1-4 map to byte, short,
			// int and String arrays of length rows; any other type rejects the file.
			byte[] types = new byte[columns];
			String[] names = new String[columns];
			Object[] data = new Object[columns];
			for (int i = 0; i < columns; i++) {
				types[i] = (byte) DataTable.readByte(stream);
				names[i] = DataTable.readString(stream, byteOrder,
						stringType);
				switch (types[i]) {
					case 1 :
						data[i] = (new byte[rows]);
						break;
					case 2 :
						data[i] = (new short[rows]);
						break;
					case 3 :
						data[i] = new int[rows];
						break;
					case 4 :
						data[i] = (new String[rows]);
						break;
					default :
						// Unknown type.
						return null;
				}
			}
			Hashtable index = new Hashtable(rows);
			String indexValue = null;
			Integer rowIndex = null;
			// Data is stored row by row. The key of each row is its index column value as a
			// decimal string; a later row with the same key replaces the earlier one in the index.
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < columns; j++) {
					Object arr = data[j];
					switch (types[j]) {
						case 1 :
							((byte[]) arr)[i] = (byte) DataTable
									.readByte(stream);
							if (j == indexColumn) {
								String temp = "";
								byte value = ((byte[]) arr)[i];
								// Keys are built from the unsigned value, as getRow reports bytes
								// and shorts, so a byte 200 is keyed "200".
								temp += value & 0xff;
								indexValue = temp;
								rowIndex = new Integer(i);
							}
							break;
						case 2 :
							((short[]) arr)[i] = (short) DataTable.readShort(
									stream, byteOrder);
							if (j == indexColumn) {
								String temp = "";
								short value = ((short[]) arr)[i];
								temp += value & 0xffff;
								indexValue = temp;
								rowIndex = new Integer(i);
							}
							break;
						case 3 :
							((int[]) arr)[i] = DataTable.readInt(stream,
									byteOrder);
							if (j == indexColumn) {
								String temp = "";
								int value = ((int[]) arr)[i];
								temp += value;
								indexValue = temp;
								rowIndex = new Integer(i);
							}
							break;
						case 4 :
							((String[]) arr)[i] = DataTable.readString(
									stream, byteOrder, stringType);
							if (j == indexColumn) {
								indexValue = ((String[]) arr)[i];
								rowIndex = new Integer(i);
							}
							break;
					}
				}
				index.put(indexValue, rowIndex);
			}
			table = new DataTable();
			table.columns = columns;
			table.rows = rows;
			table.columnTypes = types;
			table.indexByKey = index;
			table.columnData = data;
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
		return table;
	}

	/**
	 * Clear.
	 */
	public final void clear() {
		columnTypes = null;
		indexByKey.clear();
		columnData = null;
	}

	/**
	 * Gets the total number of rows.
	 *
	 * @return the total number of rows
	 */
	public final int getRowCount() {
		return rows;
	}

	/**
	 * Gets the row.
	 *
	 * @param row
	 *            the row
	 * @return the row
	 */
	public final String[] getRow(int row) {
		// Every value is returned as a string; bytes give 0..255 and shorts 0..65535.
		String[] data = new String[columns];
		for (int i = 0; i < columns; i++) {
			Object column = columnData[i];
			String temp = "";
			switch (columnTypes[i]) {
				case 1 :
					byte[] bytes = (byte[]) column;
					temp += bytes[row] & 0xff;
					data[i] = temp;
					break;
				case 2 :
					short[] shorts = (short[]) column;
					temp += shorts[row] & 0xffff;
					data[i] = temp;
					break;
				case 3 :
					int[] ints = (int[]) column;
					temp += ints[row];
					data[i] = temp;
					break;
				case 4 :
					data[i] = ((String[]) column)[row];
					break;
			}
		}
		return data;
	}

	/**
	 * Gets the row by key.
	 *
	 * @param key
	 *            the key
	 * @return the row by key
	 */
	public final String[] getRowByKey(String key) {
		Integer i = (Integer) indexByKey.get(key);
		if (i != null) {
			return getRow(i.intValue());
		}
		return null;
	}

	/**
	 * Read byte.
	 *
	 * @param stream
	 *            the stream
	 * @return the int
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private static int readByte(InputStream stream) throws IOException {
		int ch = stream.read();
		if (ch < 0) {
			throw new EOFException();
		}
		return (ch);
	}

	/**
	 * Read short.
	 *
	 * @param stream
	 *            the stream
	 * @param byteOrder
	 *            the byte order
	 * @return the int
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private static int readShort(InputStream stream, int byteOrder)
			throws IOException {
		int ch1 = stream.read();
		int ch2 = stream.read();
		if ((ch1 | ch2) < 0)
			throw new EOFException();
		if (byteOrder == 0)
			return ((ch1 & 0xff) << 8 | ch2 & 0xff);
		else
			return (ch1 & 0xff | (ch2 & 0xff) << 8);
	}

	/**
	 * Read int.
	 *
	 * @param stream
	 *            the stream
	 * @param byteOrder
	 *            the byte order
	 * @return the int
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private static int readInt(InputStream stream, int byteOrder)
			throws IOException {
		int ch1 = stream.read();
		int ch2 = stream.read();
		int ch3 = stream.read();
		int ch4 = stream.read();
		if ((ch1 | ch2 | ch3 | ch4) < 0)
			throw new EOFException();
		if (byteOrder == 0)
			return ((ch1 & 0xff) << 24 | (ch2 & 0xff) << 16
					| (ch3 & 0xff) << 8 | ch4 & 0xff);
		else
			return (ch1 & 0xff | (ch2 & 0xff) << 8 | (ch3 & 0xff) << 16 | (ch4 & 0xff) << 24);
	}

	/**
	 * Read string.
	 *
	 * @param stream
	 *            the stream
	 * @param byteOrder
	 *            the byte order
	 * @param encoding
	 *            the encoding
	 * @return the string
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private static String readString(InputStream stream, int byteOrder,
			int encoding) throws IOException {
		// Only encoding 1 is accepted: a two-byte length in bytes, then length/2 two-byte chars.
		// An odd length leaves the last byte unread.
		if (encoding == 1) {
			int bytes = readShort(stream, byteOrder);
			char[] chars = new char[bytes / 2];
			for (int i = 0; i < chars.length; i++)
				chars[i] = (char) readShort(stream, byteOrder);
			return new String(chars);
		} else {
			throw new IllegalArgumentException();
		}
	}
}

package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * An archive loaded from the classpath. Entries are found by the hash of their upper-case name and
 * read by moving forwards through a single stream, which is rewound only when an entry lies behind
 * the current position.
 */
public final class ResourceArchive
{	
	private static boolean useIndex;
	
	private static boolean resetSupported;
	
	private int[] hashes;
	private int[] offsets;
	private int[] sizes;
	private int[] extras;
	
	private int entryCount;
	
	private String packPath;
	
	private InputStream stream;
	
	private int position;
	
	static {
		ResourceArchive.useIndex = true;
		ResourceArchive.resetSupported = true;
		new Hashtable();
	}
	
	private ResourceArchive() {
	}
	
	// Header: magic, version, flags, two unused ints and the entry count, followed by the entry table.
	public static ResourceArchive open(final String packPath) throws IOException {
		if (packPath == null || packPath.length() < 2) {
			return null;
		}
		final InputStream stream = packPath.getClass().getResourceAsStream(packPath);
		if (stream == null) {
			return null;
		}
		try {
			final int high = stream.read();
			final int low = stream.read();
			// Both bytes must be present; a stream that is too short ends with EOFException.
			if ((high | low) < 0) {
				throw new EOFException();
			}
			// The magic number is always read big-endian, before the byte-order flag is known.
			final int magic = (high & 0xFF) << 8 | (low & 0xFF);
			final int version = readUnsignedByte(stream);
			final int flags = readUnsignedByte(stream);
			// Bit 7 sets the byte order of every later int. The low four bits hold the format,
			// which must be 1.
			final int byteOrder = (flags & 0x80) >> 7;
			final int format = flags & 0xF;
			readInt(stream, byteOrder);
			readInt(stream, byteOrder);
			final int count = readInt(stream, byteOrder);
			if (magic != 21059) {
				stream.close();
				return null;
			}
			if (format != 1) {
				stream.close();
				return null;
			}
			if (version != 1) {
				stream.close();
				return null;
			}
			// The count comes straight from the file. A negative count throws here, and the catch
			// below then closes the stream.
			final int[] entryHashes = new int[count];
			final int[] entryOffsets = new int[count];
			final int[] entrySizes = new int[count];
			final int[] entryExtras = new int[count];
			for (int i = 0; i < count; ++i) {
				entryHashes[i] = readInt(stream, byteOrder);
			}
			for (int j = 0; j < count; ++j) {
				entryOffsets[j] = readInt(stream, byteOrder);
				entrySizes[j] = readInt(stream, byteOrder);
				entryExtras[j] = readInt(stream, byteOrder);
			}
			final ResourceArchive archive = new ResourceArchive();
			archive.entryCount = count;
			archive.hashes = entryHashes;
			archive.offsets = entryOffsets;
			archive.sizes = entrySizes;
			archive.extras = entryExtras;
			archive.packPath = packPath;
			archive.stream = stream;
			archive.position = 0;
			return archive;
		}
		catch (Exception e) {
			stream.close();
			throw e;
		}
	}
	
	/**
	 * A second call does nothing, because packPath is already null.
	 */
	public final void close() throws IOException {
		if (this.packPath == null) {
			return;
		}
		this.hashes = null;
		this.offsets = null;
		this.sizes = null;
		this.extras = null;
		this.packPath = null;
		this.position = 0;
		if (this.stream != null) {
			this.stream.close();
		}
		this.stream = null;
	}
	
	public final byte[] getEntry(final String entryName) throws IOException {
		return this.readEntry(entryName, ResourceArchive.useIndex);
	}
	
	private byte[] readEntry(final String entryName, final boolean indexed) throws IOException {
		if (indexed) {
			// Upper-casing makes lookups ignore case; the stored hashes must have been made the
			// same way.
			final int hashCode = entryName.toUpperCase().hashCode();
			// Masking the sign bit keeps the slot non-negative. An archive with no entries holds
			// none of them.
			if (this.entryCount == 0) {
				return null;
			}
			int slot = (hashCode & Integer.MAX_VALUE) % this.entryCount;
			final int startSlot = slot;
			// Linear probing until the hash is found or the table has been walked once
			while (true) {
				if (this.hashes[slot] == hashCode) {
					break;
				}
				slot = (slot + 1) % this.entryCount;
				if (this.hashes[slot] == hashCode) {
					break;
				}
				if (slot == startSlot) {
					slot = -1;
					break;
				}
			}
			if (slot == -1) {
				return null;
			}
			final int offset = this.offsets[slot];
			final int size = this.sizes[slot];
			final int distance = offset - this.position;
			if (distance < 0) {
				// The entry lies behind the current position: rewind to the start of the data
				try {
					if (this.packPath != null && this.stream != null) {
						if (ResourceArchive.resetSupported) {
							try {
								this.stream.reset();
							}
							catch (IOException ex) {
								// The flag is static, so after one failed reset every archive
								// reopens its stream instead of resetting.
								ResourceArchive.resetSupported = false;
								this.stream.close();
								this.stream = this.packPath.getClass().getResourceAsStream(this.packPath);
								if (this.stream == null) {
									throw new IOException();
								}
							}
						}
						else {
							if (this.stream != null) {
								this.stream.close();
								this.stream = null;
							}
							this.stream = this.packPath.getClass().getResourceAsStream(this.packPath);
							if (this.stream == null) {
								throw new IOException();
							}
						}
						// Skips the 16-byte header and 16 bytes per entry (four ints), so offsets
						// count from the start of the data. For example, 3 entries means skipping
						// 16 + 48 = 64 bytes.
						skipFully(this.stream, 16 + (this.entryCount << 4));
						this.position = 0;
					}
					skipFully(this.stream, offset);
					this.position = offset;
				}
				catch (Exception e) {
					// The stream's place is then unknown, so the entry cannot be read.
					e.printStackTrace();
					throw new IOException(e.toString());
				}
			}
			else {
				this.position += distance;
				skipFully(this.stream, distance);
			}
			final byte[] data = new byte[size];
			// One read of a compressed resource may return fewer bytes, so reads go on until the
			// entry is whole. The position counts the bytes read; a stream that ends early
			// returns null.
			int read = 0;
			int n;
			while (read < size && (n = this.stream.read(data, read, size - read)) > 0) {
				read += n;
			}
			this.position += read;
			if (read != size) {
				return null;
			}
			return data;
		}
		// The non-indexed path loads the name as its own classpath resource, sized by available().
		final InputStream resource = entryName.getClass().getResourceAsStream(entryName);
		if (resource == null) {
			return null;
		}
		final byte[] data = new byte[resource.available()];
		resource.read(data, 0, data.length);
		resource.close();
		return data;
	}
	
	// A skip may pass fewer bytes than asked, as on a compressed resource; where it passes none a
	// byte is read instead, and the end of the stream throws EOFException.
	private static void skipFully(final InputStream inputStream, long count) throws IOException {
		while (count > 0) {
			final long skipped = inputStream.skip(count);
			if (skipped > 0) {
				count -= skipped;
			}
			else {
				readUnsignedByte(inputStream);
				--count;
			}
		}
	}
	
	private static int readUnsignedByte(final InputStream inputStream) throws IOException {
		final int value = inputStream.read();
		if (value < 0) {
			throw new EOFException();
		}
		return value;
	}
	
	private static int readInt(final InputStream inputStream, final int byteOrder) throws IOException {
		final int first = inputStream.read();
		final int second = inputStream.read();
		final int third = inputStream.read();
		final int fourth = inputStream.read();
		if ((first | second | third | fourth) < 0) {
			throw new EOFException();
		}
		// Byte order 0 is big-endian and anything else is little-endian. For example, bytes 01 02
		// 03 04 give 0x01020304 or 0x04030201.
		if (byteOrder == 0) {
			return (first & 0xFF) << 24 | (second & 0xFF) << 16 | (third & 0xFF) << 8 | (fourth & 0xFF);
		}
		return (first & 0xFF) | (second & 0xFF) << 8 | (third & 0xFF) << 16 | (fourth & 0xFF) << 24;
	}
}

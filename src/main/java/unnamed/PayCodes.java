/*
 * Builds SMS payment messages from a text resource of key:value lines. Each public method reads
 * the whole resource, looks up keys with findProperty and turns stored codes back into plain text
 * with decodeCode. When a value holds several ';'-separated options, the clock picks one index
 * that is used for codes, destinations and descriptions together. The chosen code is split at its
 * '|' and the caller's ids are inserted there, either as plain text or, for short codes, as a
 * five-character base-62 number from buildChannelCode.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class PayCodes {

    /**
     * Returns {destination, message}. The message is the code's part before '|', then cpId,
     * gameId, channelId and extra, then the part after '|', then '-' and suffix. Any failure,
     * including a missing key or a code without '|', becomes the same IllegalArgumentException.
     */
    public static String[] getPayCode(final String cpId, final String gameId, final String channelId, final String extra, final String suffix) {
        try {
            final String config = readConfig();
            String code = decodeCode(findProperty(config, "DJFreeCode"));
            String dest = decodeCode(findProperty(config, "DJFreeDest"));
            // 59 is ';'. A code with a separator past its first character is a list, and dest must
            // hold at least as many entries.
            if (code.indexOf(59) > 0) {
                final String[] codes = split(code, ";");
                final String[] dests = split(dest, ";");
                // The clock modulo the list size picks the entry, so 1007 ms with three codes
                // gives 1007 % 3 = 2, the third entry.
                final int pick = (int) (System.currentTimeMillis() % codes.length);
                code = codes[pick];
                dest = dests[pick];
            }
            // 124 is '|', the point where the ids are inserted.
            final int index = code.indexOf(124);
            return new String[]{dest, new StringBuffer().append(code.substring(0, index)).append(cpId).append(gameId).append(channelId).append(extra).append(code.substring(index + 1)).append("-").append(suffix).toString()};
        } catch (final Exception ex) {
            throw new IllegalArgumentException("\u672a\u627e\u5230\u514d\u8d39\u4ee3\u7801\uff01");
        }
    }

    /**
     * Returns five strings: destination, message, the set used ("1" or "2"), that set's
     * description and whether the destination had an X prefix. Only an IOException from reading is
     * converted here; other errors, such as ids too large for buildChannelCode or a code without
     * '|', reach the caller unchanged.
     */
    public static String[] getSmsCode(final String cpId, final String gameId, final String channelId, final String extra) {
        try {
            final String config = readConfig();
            final String code1 = findProperty(config, "DJSMSCode1");
            final String code2 = findProperty(config, "DJSMSCode2");
            if ((code1 == null || code1.length() == 0) && (code2 == null || code2.length() == 0)) {
                throw new IllegalArgumentException("\u5fc5\u987b\u63d0\u4f9b\u81f3\u5c11\u4e00\u4e2a\u6536\u8d39\u4ee3\u7801\uff01");
            }
            // Set 2 is used when it is present and the clock's last decimal digit is 0 to 6, or
            // whenever set 1 is missing; otherwise set 1 is used.
            if ((code2 != null && code2.length() > 0 && System.currentTimeMillis() % 10L < 7L) || code1 == null || code1.length() == 0) {
                String code = decodeCode(code2);
                String dest = decodeCode(findProperty(config, "DJSMSDest2"));
                String desc = findProperty(config, "DJSMSDesc2");
                final String shortCodeFlags = findProperty(config, "DJSMSShortCode2");
                boolean shortCode = "1".equals(shortCodeFlags);
                if (code.indexOf(59) > 0) {
                    final String[] codes = split(code, ";");
                    final String[] dests = split(dest, ";");
                    final String[] descs = split(desc, ";");
                    final int pick = (int) (System.currentTimeMillis() % codes.length);
                    // With several entries, the short-code flag is also taken per entry from its
                    // own ';' list at the same index.
                    if (shortCodeFlags != null && shortCodeFlags.length() > 0) {
                        final String[] flags = split(shortCodeFlags, ";");
                        shortCode = "1".equals(flags[pick]);
                    }
                    code = codes[pick];
                    dest = dests[pick];
                    desc = descs[pick];
                }
                final int index = code.indexOf(124);
                // A destination starting with X or x gets no ids: the message is only the part
                // before '|', and the X is stripped from the returned destination.
                final boolean prefixed = dest.toUpperCase().startsWith("X");
                String content;
                if (prefixed) {
                    content = code.substring(0, index);
                } else if (shortCode) {
                    // A short code appends the base-62 form of cpId, gameId and the text after
                    // '|', joined as one decimal number, instead of the full id list.
                    content = new StringBuffer().append(code.substring(0, index)).append(buildChannelCode(cpId, gameId, code.substring(index + 1))).toString();
                } else {
                    content = new StringBuffer().append(code.substring(0, index)).append(cpId).append(gameId).append(channelId).append(extra).append(code.substring(index + 1)).toString();
                }
                return new String[]{prefixed ? dest.substring(1) : dest, content, "2", desc, prefixed ? "true" : "false"};
            } else {
                // Same steps as set 2, using the keys ending in 1 and reporting "1".
                String code = decodeCode(code1);
                String dest = decodeCode(findProperty(config, "DJSMSDest1"));
                String desc = findProperty(config, "DJSMSDesc1");
                final String shortCodeFlags = findProperty(config, "DJSMSShortCode1");
                boolean shortCode = "1".equals(shortCodeFlags);
                if (code.indexOf(59) > 0) {
                    final String[] codes = split(code, ";");
                    final String[] dests = split(dest, ";");
                    final String[] descs = split(desc, ";");
                    final int pick = (int) (System.currentTimeMillis() % codes.length);
                    if (shortCodeFlags != null && shortCodeFlags.length() > 0) {
                        final String[] flags = split(shortCodeFlags, ";");
                        shortCode = "1".equals(flags[pick]);
                    }
                    code = codes[pick];
                    dest = dests[pick];
                    desc = descs[pick];
                }
                final boolean prefixed = dest.toUpperCase().startsWith("X");
                final int index = code.indexOf(124);
                String content;
                if (prefixed) {
                    content = code.substring(0, index);
                } else if (shortCode) {
                    content = new StringBuffer().append(code.substring(0, index)).append(buildChannelCode(cpId, gameId, code.substring(index + 1))).toString();
                } else {
                    content = new StringBuffer().append(code.substring(0, index)).append(cpId).append(gameId).append(channelId).append(extra).append(code.substring(index + 1)).toString();
                }
                return new String[]{prefixed ? dest.substring(1) : dest, content, "1", desc, prefixed ? "true" : "false"};
            }
        } catch (final IOException ex) {
            ex.printStackTrace();
            throw new IllegalArgumentException("\u672a\u627e\u5230\u6536\u8d39\u4ee3\u7801\uff01");
        }
    }

    /**
     * True only when Integer.parseInt accepts the text, so null, empty text and values outside the
     * int range give false.
     */
    public static boolean isNumeric(final String text) {
        boolean numeric = true;
        try {
            Integer.parseInt(text);
        } catch (final Exception ex) {
            numeric = false;
        }
        return numeric;
    }

    /**
     * Reads the whole /dcn.bin resource in 512-byte chunks as UTF-8. Carriage returns become
     * spaces, so the trim in findProperty removes them from lines that end in CR LF.
     */
    private static String readConfig() throws IOException {
        final StringBuffer sb = new StringBuffer();
        InputStream resourceAsStream = null;
        try {
            resourceAsStream = new Object().getClass().getResourceAsStream("/dcn.bin");
            final byte[] buffer = new byte[512];
            int read = 0;
            while ((read = resourceAsStream.read(buffer)) > 0) {
                sb.append(new String(buffer, 0, read, "UTF-8"));
            }
        } finally {
            if (resourceAsStream != null) {
                resourceAsStream.close();
            }
        }
        return sb.toString().replace('\r', ' ');
    }

    /**
     * Returns the text after the first ':' on the first trimmed line that starts with key, or
     * null. Only lines ending in a newline are examined, so a last line without one never matches,
     * and text that begins with a newline ends the search at once. A line with no ':' comes back
     * whole, since indexOf gives -1.
     */
    private static String findProperty(final String text, final String key) {
        String line = null;
        int start = 0;
        for (int end = text.indexOf("\n"); end > 0; end = text.indexOf("\n", start)) {
            line = text.substring(start, end).trim();
            if (line.startsWith(key)) {
                return line.substring(line.indexOf(58) + 1);
            }
            start = end + 1;
        }
        return null;
    }

    /**
     * Keeps empty fields: "a;;b" gives a, an empty field and b, and "a;" gives a and an empty last
     * field, because the tail after the last separator is added even when it is empty.
     */
    private static String[] split(final String text, final String separator) {
        final Vector vector = new Vector();
        int found = 0;
        int start = 0;
        for (int length = separator.length(); text.indexOf(separator, start) >= start; start = text.indexOf(separator, start) + length) {
            found = text.indexOf(separator, start);
            if (found == start) {
                vector.addElement("");
            }
            else {
                vector.addElement(text.substring(start, found));
            }
        }
        if (start < text.length()) {
            vector.addElement(text.substring(start));
        }
        else {
            vector.addElement("");
        }
        final String[] parts = new String[vector.size()];
        vector.copyInto(parts);
        return parts;
    }

    // Drops the last character and shifts digits and upper-case letters back to their plain values
    private static String decodeCode(final String encoded) {
        // The last character is discarded before any byte is mapped.
        final byte[] bytes = encoded.substring(0, encoded.length() - 1).getBytes();
        final byte[] decoded = new byte[bytes.length];
        for (int i = 0; i < bytes.length; ++i) {
            byte b = bytes[i];
            // Digits rotate back by three within 0-9 (3 becomes 0, 0 becomes 7), and upper-case
            // letters do the same within A-Z (D becomes A, A becomes X); other bytes pass through.
            // Example: "D5Q" drops Q and gives "A2".
            if (b >= 48 && b <= 57) {
                if (b <= 50) {
                    b += 7;
                }
                else {
                    b -= 3;
                }
            }
            else if (b >= 65 && b <= 90) {
                if (b <= 67) {
                    b += 23;
                }
                else {
                    b -= 3;
                }
            }
            decoded[i] = b;
        }
        return new String(decoded);
    }

    // Encodes the joined ids in base 62 and left-pads the result with zeros to five characters
    private static String buildChannelCode(final String cpId, final String gameId, final String channelId) {
        final int joined = Integer.parseInt(new StringBuffer().append(cpId).append(gameId).append(channelId).toString());
        // 916132831 is 62^5 - 1, the largest value that fits in five base-62 characters, so the
        // padding below is never negative. The joined ids must also parse as an int, or parseInt
        // throws.
        if (joined > 916132831) {
            throw new IllegalArgumentException(new StringBuffer("cpId:").append(cpId).append("gameId:").append(gameId).append("channelId:").append(channelId).append(", too large! unsupports!@_@").toString());
        }
        int value = joined;
        final byte[] digits = new byte[200];
        int count = 0;
        do {
            // Digits come out least significant first: 0-9 map to '0'-'9', 10-35 to A-Z and 36-61
            // to a-z. Example: 125 gives 1 and then 2, reversed to "21" (2 × 62 + 1) and padded to
            // "00021"; 0 gives "00000".
            final int remainder = value % 62;
            byte ch;
            if (remainder >= 10 && remainder < 36) {
                ch = (byte)(remainder - 10 + 65);
            }
            else if (remainder >= 36 && remainder < 62) {
                ch = (byte)(remainder - 36 + 97);
            }
            else {
                ch = (byte)(remainder + 48);
            }
            digits[count++] = ch;
            if (value < 62) {
                break;
            }
            value = (value - remainder) / 62;
        } while (true);
        // The 200-byte buffer is zero past the written digits, and compactBytes keeps only those
        // digits, in reversed order.
        final String encoded = new String(compactBytes(digits));
        final int padding = 5 - encoded.length();
        if (padding == 0) {
            return encoded;
        }
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < padding; ++i) {
            sb.append('0');
        }
        sb.append(encoded);
        return sb.toString();
    }

    // Reverses the bytes and keeps only as many trailing bytes as there are positive ones
    private static byte[] compactBytes(final byte[] bytes) {
        // This suits buildChannelCode because its digits fill the buffer from index 0 and are all
        // positive ASCII, so after reversal they are exactly the last count bytes.
        final byte[] reversed = new byte[bytes.length];
        int count = 0;
        for (int i = 0; i < bytes.length; ++i) {
            final byte b = bytes[i];
            if (b > 0) {
                ++count;
            }
            reversed[bytes.length - i - 1] = b;
        }
        final byte[] result = new byte[count];
        for (int j = 0; j < count; ++j) {
            result[j] = reversed[reversed.length - count + j];
        }
        return result;
    }
}

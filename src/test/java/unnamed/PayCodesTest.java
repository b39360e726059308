/*
 * Writes two versions of dcn.bin as resources: one with full SMS and free entries, whose built
 * code arrays are compared, and one with only a destination, for which both getters must throw
 * IllegalArgumentException.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The SMS and free codes are read from /dcn.bin and the ids put in at the "|". */
@RunWith(Host.class)
public class PayCodesTest {

    @Test
    public void codesAreBuiltFromTheConfigFile() throws Exception {
        // Traced: the four ids join as "1234" at the "|", and each value's trailing X is not
        // copied, so "ab|cdX" becomes "ab1234cd" and "xy|zX" with the fifth argument becomes
        // "xy1234z-s".
        Host.writeResource("dcn.bin", ("DJSMSCode1:ab|cdX\r\nDJSMSDest1:106X\r\nDJSMSDesc1:one\r\n"
                + "DJFreeCode:xy|zX\r\nDJFreeDest:9X\r\n").getBytes("UTF-8"));
        String[] sms = PayCodes.getSmsCode("1", "2", "3", "4");
        assertArrayEquals(new String[] {"873", "ab1234cd", "1", "one", "false"}, sms);
        String[] free = PayCodes.getPayCode("1", "2", "3", "4", "s");
        assertArrayEquals(new String[] {"6", "xy1234z-s"}, free);

        Host.writeResource("dcn.bin", "DJSMSDest1:106X\r\n".getBytes("UTF-8"));
        try {
            PayCodes.getSmsCode("1", "2", "3", "4");
            fail("no code in the file");
        } catch (IllegalArgumentException expected) {
        }
        try {
            PayCodes.getPayCode("1", "2", "3", "4", "s");
            fail("no free code in the file");
        } catch (IllegalArgumentException expected) {
        }
    }
}

import static org.junit.Assert.*;

import org.junit.Test;

/** ByteCodec: template filling (the %U token of the texts) and number labels. */
public class ByteCodecUnitTest {

    private static final byte[] TOKEN = "%U".getBytes();

    private static String fill(String text, String... values) {
        byte[][] r = new byte[values.length][];
        for (int i = 0; i < values.length; i++) {
            r[i] = values[i] == null ? null : values[i].getBytes();
        }
        return new String(ByteCodec.replaceSequences(text.getBytes(), TOKEN, r));
    }

    @Test
    public void replaceSequencesFillsMatchesInOrder() {
        assertEquals("aXYZb", fill("a%Ub", "XYZ")); // longer than the token
        assertEquals("7", fill("%U", "7")); // token is the whole text
        assertEquals("Outfit 12", fill("Outfit %U", "12")); // token at the end
        // The first % starts a partial match; the search must not step over the real token that
        // starts at the next %.
        assertEquals("100%", fill("100%%U", "")); // a partial match just before the real one
        // i-th match gets the i-th value, null deletes, matches beyond the values stay
        assertEquals("1-2 %U", fill("%U-%U%U %U", "1", "2", null));
        byte[] plain = "no token %u".getBytes();
        // Matching is case-sensitive, and without a match the same array comes back.
        assertSame(plain, ByteCodec.replaceSequences(plain, TOKEN, new byte[][] { "v".getBytes() }));
    }

    @Test
    public void replaceSequenceReplacesOnlyTheFirst() {
        byte[] out = ByteCodec.replaceSequence("Sound: %U/%U".getBytes(), TOKEN, "On".getBytes());
        assertEquals("Sound: On/%U", new String(out));
    }

    @Test
    public void intToDecimalBytes() {
        assertEquals("0", new String(ByteCodec.intToDecimalBytes(0)));
        assertEquals("9", new String(ByteCodec.intToDecimalBytes(9)));
        assertEquals("10", new String(ByteCodec.intToDecimalBytes(10)));
        assertEquals("-42", new String(ByteCodec.intToDecimalBytes(-42)));
        assertEquals("2147483647", new String(ByteCodec.intToDecimalBytes(Integer.MAX_VALUE)));
    }
}

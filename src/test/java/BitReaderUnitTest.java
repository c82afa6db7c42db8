import static org.junit.Assert.*;

import org.junit.Test;

/** BitReader: bit fields read MSB first across byte boundaries, sign-magnitude; ints in both byte orders. */
public class BitReaderUnitTest {

    @Test
    public void readBitsUnsignedAndSignedAcrossBytes() {
        byte[] b = { (byte) 0xB4, (byte) 0xC1 }; // 1011 0100 1100 0001
        assertEquals(5, BitReader.readBits(3, b, 0, false)); // 101
        assertEquals(-1, BitReader.readBits(3, b, 0, true)); // sign bit, magnitude 01
        // Bits 5-10 are 100 from the first byte and 110 from the second: 100110 is 38. Signed, the
        // sign bit is set and the magnitude 00110 gives -6.
        assertEquals(38, BitReader.readBits(6, b, 5, false)); // 100 | 110 across the boundary
        assertEquals(-6, BitReader.readBits(6, b, 5, true));
        assertEquals(19, BitReader.readBits(6, b, 4, true)); // 010011: sign clear, stays positive
        assertEquals(0xB4C1, BitReader.readBits(16, b, 0, false));
    }

    @Test
    public void readIntBothByteOrders() {
        byte[] b = { 9, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xFE };
        assertEquals(0x04030201, BitReader.readInt(b, 1, false));
        // true reads big-endian.
        assertEquals(0x01020304, BitReader.readInt(b, 1, true));
        // high bytes are taken unsigned and land in the right place
        assertEquals(0x0304FFFE, BitReader.readInt(b, 3, true));
        // 0xFEFF0403 is negative as an int; the top byte is still taken unsigned.
        assertEquals(0xFEFF0403, BitReader.readInt(b, 3, false));
    }
}

/**
 * Static helpers that read integers from arrays: bit fields taken most significant bit first,
 * four-byte integers in either byte order and two-byte little-endian shorts, plus a big-endian
 * split of an int into four bytes.
 */
public final class BitReader {
    public static int readBits(int numBits, byte[] src, int bitOffset, boolean isSigned) {
        int result = 0;
        
        for (int i = bitOffset; i < bitOffset + numBits; i++) {
            // Bit i lies in byte i >> 3, and within a byte bit 0 is the top bit, mask 0x80.
            if ((src[i >> 3] & (1 << (7 - (i & 7)))) != 0) {
                // The first bit read lands in the highest of the numBits result positions.
                result |= (1 << ((numBits - 1) - (i - bitOffset)));
            }
        }
        
        // A set top bit acts as a sign and the rest as magnitude: the four bits 1011 give -3.
        if (isSigned && (result & (1 << (numBits - 1))) != 0) {
            result = -(result & ~(1 << (numBits - 1)));
        }
        
        return result;
    }
    
    public static int readShortBits(int numBits, short[] src, int bitOffset, boolean isSigned) {
        int result = 0;
        
        for (int i = bitOffset; i < bitOffset + numBits; i++) {
            if ((src[i >> 3] & (1 << (7 - (i & 7)))) != 0) {
                result |= (1 << ((numBits - 1) - (i - bitOffset)));
            }
        }
        
        if (isSigned && (result & (1 << (numBits - 1))) != 0) {
            result = -(result & ~(1 << (numBits - 1)));
        }
        
        return result;
    }
    
    public static int readInt(byte[] src, int offset, boolean bigEndian) {
        int result = 0;
        
        for (int i = offset; i < offset + 4; i++) {
            // Big-endian puts src[offset] in the top byte, so bytes 01 02 03 04 give 0x01020304;
            // little-endian gives 0x04030201.
            result += (src[i] & 0xFF) << (((bigEndian ? (offset + 3 - i) : (i - offset)) << 3));
        }
        
        return result;
    }
    
    public static byte[] toBytes(int value) {
        byte[] result = new byte[4];
        
        for (int i = 3; i >= 0; i--) {
            result[i] = (byte) (value & 0xFF);
            value >>= 8;
        }
        
        return result;
    }
    
    public static short readShort(byte[] src, int offset) {
        short high = (short) (src[offset + 1] << 8);
        short low = (short) (src[offset] & 0xFF);
        return (short) (low | high);
    }
}

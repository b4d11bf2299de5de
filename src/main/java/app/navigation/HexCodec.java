package app.navigation;

/**
 * NFC tag ids as hex text: each byte becomes two ASCII characters 0-9a-f.
 */
public class HexCodec {
    private static final byte[] DIGITS = "0123456789abcdef".getBytes();

    public static byte[] encode(byte[] data) {
        byte[] out = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[i * 2] = DIGITS[(data[i] & 0xF0) >>> 4];
            out[i * 2 + 1] = DIGITS[data[i] & 0x0F];
        }
        return out;
    }
}

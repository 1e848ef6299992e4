/*
 * Holds a byte array together with a long offset and an int position, both starting at zero.
 */
package LanveRen;

class ByteSlice {
    public byte data[] = null;
    public long offset = 0L;
    public int position = 0;

    public ByteSlice(byte aData[]) {
        data = aData;
    }

    public ByteSlice(byte aData[], long aOffset) {
        data = aData;
        offset = aOffset;
    }
}

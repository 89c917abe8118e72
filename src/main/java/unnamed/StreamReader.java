package unnamed;

import java.io.DataInputStream;

public final class StreamReader {
    private StreamReader() {}

    /**
     * Reads an integer from a DataInputStream based on type:
     * 0=unsigned byte, 1=unsigned short,
     * 2=signed byte,
     * 3=signed short,
     * 4=int (32-bit).
     */
    public static final int readByKind(DataInputStream in, int kind) throws Exception {
        int val = 0;
        switch (kind) {
            case 0: val = in.readUnsignedByte(); break;
            case 1: val = in.readUnsignedShort(); break;
            case 2: val = in.readByte(); break;
            case 3: val = in.readShort(); break;
            case 4: val = in.readInt(); break;
        }
        return val;
    }
}

/*
 * Maps ASCII codes to digit values: '0'-'9' become 0-9, letters of either case become 10-35, and
 * every other code becomes -1. For example, 'f' gives 15.
 */
package app.primitives;

import java.util.Arrays;

public abstract class HexTable {
    public static final byte[] DIGIT_VALUES;

    static {
        byte[] table = new byte[128];
        Arrays.fill(table, (byte) -1);
        for (int i = 0; i < 10; i++) {
            table[i + 48] = (byte) i;
        }
        for (int i = 0; i < 26; i++) {
            byte b = (byte) (i + 10);
            table[i + 65] = b;
            table[i + 97] = b;
        }
        DIGIT_VALUES = table;
    }
}

/*
 * Final AbstractKind subtype holding nine shared constants, one each for BYTE, SHORT, INT, LONG,
 * FLOAT, DOUBLE, CHAR, BOOLEAN and STRING. Each one is built with the same value 2, which is
 * passed up through AbstractKind to AppUtils.
 */
package app.serialization;

public final class PrimitiveKind extends AbstractKind {
    public static final PrimitiveKind BYTE = new PrimitiveKind(2);
    public static final PrimitiveKind SHORT = new PrimitiveKind(2);
    public static final PrimitiveKind INT = new PrimitiveKind(2);
    public static final PrimitiveKind LONG = new PrimitiveKind(2);
    public static final PrimitiveKind FLOAT = new PrimitiveKind(2);
    public static final PrimitiveKind DOUBLE = new PrimitiveKind(2);
    public static final PrimitiveKind CHAR = new PrimitiveKind(2);
    public static final PrimitiveKind BOOLEAN = new PrimitiveKind(2);
    public static final PrimitiveKind STRING = new PrimitiveKind(2);

    public PrimitiveKind(int value) {
        super(value);
    }
}

/*
 * Final SealedKind subtype exposing four shared constants, LIST, SET, MAP and ENTRY, each built
 * with the same value 2.
 */
package app.serialization;

public final class CollectionKind extends SealedKind {
    public static final CollectionKind LIST = new CollectionKind(2);
    public static final CollectionKind SET = new CollectionKind(2);
    public static final CollectionKind MAP = new CollectionKind(2);
    public static final CollectionKind ENTRY = new CollectionKind(2);

    public CollectionKind(int value) {
        super(value);
    }
}

/*
 * Names each kind of JSON token: a value, a field name, or an end marker.
 */
package app.iptv;

public enum JsonTokenKind {
    STRING,
    NUMBER,
    BOOLEAN,
    NULL,
    OBJECT,
    ARRAY,
    NAME,
    END_OBJECT,
    END_ARRAY,
    END_DOCUMENT
}

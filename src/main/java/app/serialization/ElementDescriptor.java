/*
 * Describes a type by its name, nullability, kind, annotations and inline flag, and each of its
 * elements by index: name, descriptor, annotations and optional flag.
 */
package app.serialization;

import util.AppUtils;

import java.util.List;

public interface ElementDescriptor {
    String getName();

    boolean isNullable();

    int getElementIndex(String str);

    AppUtils getKind();

    int getElementsCount();

    String getElementName(int i);

    List getAnnotations();

    List getElementAnnotations(int i);

    ElementDescriptor getElementDescriptor(int i);

    boolean isInline();

    boolean isElementOptional(int i);
}

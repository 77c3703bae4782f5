// Stand-in for the old javadoc API com.sun.javadoc (removed from the JDK), written over jdk.javadoc.doclet so that ejb.Generator runs as a doclet.
// Only the members that ejb.Generator calls.
package com.sun.javadoc;

public interface Type {
    /** Erased element type without array brackets, e.g. "java.lang.String" or "byte". */
    String qualifiedTypeName();

    /** Simple name of the element type, e.g. "String". */
    String typeName();

    /** "[]" per array level, "" for a non-array type. */
    String dimension();

    /** The full (erased) type, with brackets, e.g. "byte[]" or "void". */
    String toString();
}

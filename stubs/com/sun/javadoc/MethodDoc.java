// Stand-in for the old javadoc API com.sun.javadoc (removed from the JDK), written over jdk.javadoc.doclet so that ejb.Generator runs as a doclet.
// Only the members that ejb.Generator calls.
package com.sun.javadoc;

public interface MethodDoc {
    /** Modifiers as in source, e.g. "public abstract"; the implicit abstract of interface methods is left out, as the old tool did. */
    String modifiers();

    Type returnType();

    String name();

    String qualifiedName();

    Parameter[] parameters();

    ClassDoc[] thrownExceptions();
}

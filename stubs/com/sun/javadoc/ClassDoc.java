// Stand-in for the old javadoc API com.sun.javadoc (removed from the JDK), written over jdk.javadoc.doclet so that ejb.Generator runs as a doclet.
// Only the members that ejb.Generator calls; equals comes from Object.
package com.sun.javadoc;

public interface ClassDoc {
    boolean isInterface();

    String name();

    String qualifiedName();

    ClassDoc[] interfaces();

    MethodDoc[] methods();

    PackageDoc containingPackage();
}

// Stand-in for the old javadoc API com.sun.javadoc (removed from the JDK), written over jdk.javadoc.doclet so that ejb.Generator runs as a doclet.
// Only the members ejb.Generator calls (see notes/host-standins.md section 2); equals comes from Object.
package com.sun.javadoc;

public interface ClassDoc {
    boolean isInterface();

    String name();

    String qualifiedName();

    ClassDoc[] interfaces();

    MethodDoc[] methods();

    PackageDoc containingPackage();
}

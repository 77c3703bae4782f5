// Stand-in for the old javadoc API com.sun.javadoc (removed from the JDK), written over jdk.javadoc.doclet so that ejb.Generator runs as a doclet.
// Only the members that ejb.Generator calls.
package com.sun.javadoc;

public interface RootDoc {
    ClassDoc[] classes();
}

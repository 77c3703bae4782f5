// Stand-in for the old javadoc API com.sun.javadoc (removed from the JDK), written over jdk.javadoc.doclet so that ejb.Generator runs as a doclet.
// The JDK's javadoc tool starts this class; it wraps the included types as RootDoc/ClassDoc/... and calls Generator.start(root).
// Usage (writes the generated sources into the current directory):
//   javadoc -docletpath <classes> -doclet com.sun.javadoc.DocletBridge -sourcepath src/main/java <I*.java files>
package com.sun.javadoc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.ArrayType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;

import jdk.javadoc.doclet.Doclet;
import jdk.javadoc.doclet.DocletEnvironment;
import jdk.javadoc.doclet.Reporter;

import com.ralrerix.subscription.ejb.Generator;

public class DocletBridge implements Doclet {

    private DocletEnvironment env;

    @Override
    public void init(Locale locale, Reporter reporter) {
    }

    @Override
    public String getName() {
        return "DocletBridge";
    }

    @Override
    public Set<? extends Option> getSupportedOptions() {
        return Collections.emptySet();
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latest();
    }

    @Override
    public boolean run(DocletEnvironment environment) {
        env = environment;
        final List<TypeElement> included = new ArrayList<>(ElementFilter.typesIn(env.getIncludedElements()));
        included.sort(Comparator.comparing(t -> t.getQualifiedName().toString()));
        return Generator.start(new RootDoc() {
            public ClassDoc[] classes() {
                ClassDoc[] result = new ClassDoc[included.size()];
                for (int i = 0; i < result.length; i++)
                    result[i] = new ClassImpl(included.get(i));
                return result;
            }
        });
    }

    private ClassDoc classOf(TypeMirror type) {
        return new ClassImpl((TypeElement) env.getTypeUtils().asElement(env.getTypeUtils().erasure(type)));
    }

    private final class ClassImpl implements ClassDoc {
        final TypeElement element;

        ClassImpl(TypeElement element) {
            this.element = element;
        }

        public boolean isInterface() {
            return element.getKind().isInterface();
        }

        /** Like the old tool: the name without its package, "Outer.Inner" for a nested type. */
        public String name() {
            String pkg = containingPackage().name();
            String qualified = qualifiedName();
            return pkg.isEmpty() ? qualified : qualified.substring(pkg.length() + 1);
        }

        public String qualifiedName() {
            return element.getQualifiedName().toString();
        }

        public ClassDoc[] interfaces() {
            List<? extends TypeMirror> types = element.getInterfaces();
            ClassDoc[] result = new ClassDoc[types.size()];
            for (int i = 0; i < result.length; i++)
                result[i] = classOf(types.get(i));
            return result;
        }

        /**
         * Every method the type itself declares is returned except private ones, so
         * package-private methods are included and javadoc's access options are never consulted;
         * the old ClassDoc.methods() filtered by those options, which by default leave out
         * package-private members.
         */
        public MethodDoc[] methods() {
            List<MethodDoc> result = new ArrayList<>();
            for (ExecutableElement method : ElementFilter.methodsIn(element.getEnclosedElements()))
                if (!method.getModifiers().contains(Modifier.PRIVATE))
                    result.add(new MethodImpl(method, this));
            return result.toArray(new MethodDoc[0]);
        }

        public PackageDoc containingPackage() {
            final String name = env.getElementUtils().getPackageOf(element).getQualifiedName().toString();
            return new PackageDoc() {
                public String name() {
                    return name;
                }
            };
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof ClassImpl && ((ClassImpl) other).element.equals(element);
        }

        @Override
        public int hashCode() {
            return element.hashCode();
        }

        @Override
        public String toString() {
            return qualifiedName();
        }
    }

    private final class MethodImpl implements MethodDoc {
        final ExecutableElement element;
        final ClassImpl owner;

        MethodImpl(ExecutableElement element, ClassImpl owner) {
            this.element = element;
            this.owner = owner;
        }

        public String modifiers() {
            StringBuilder result = new StringBuilder();
            for (Modifier modifier : Modifier.values())
                if (element.getModifiers().contains(modifier)
                        && !(modifier == Modifier.ABSTRACT && owner.isInterface()))
                    result.append(result.length() > 0 ? " " : "").append(modifier);
            return result.toString();
        }

        public Type returnType() {
            return new TypeImpl(element.getReturnType());
        }

        public String name() {
            return element.getSimpleName().toString();
        }

        public String qualifiedName() {
            return owner.qualifiedName() + '.' + name();
        }

        public Parameter[] parameters() {
            List<? extends VariableElement> params = element.getParameters();
            Parameter[] result = new Parameter[params.size()];
            for (int i = 0; i < result.length; i++) {
                final VariableElement param = params.get(i);
                result[i] = new Parameter() {
                    public Type type() {
                        return new TypeImpl(param.asType());
                    }

                    public String name() {
                        return param.getSimpleName().toString();
                    }
                };
            }
            return result;
        }

        public ClassDoc[] thrownExceptions() {
            List<? extends TypeMirror> types = element.getThrownTypes();
            ClassDoc[] result = new ClassDoc[types.size()];
            for (int i = 0; i < result.length; i++)
                result[i] = classOf(types.get(i));
            return result;
        }
    }

    private final class TypeImpl implements Type {
        final TypeMirror type;

        TypeImpl(TypeMirror type) {
            this.type = type;
        }

        private TypeMirror elementType() {
            TypeMirror t = type;
            while (t.getKind() == TypeKind.ARRAY)
                t = ((ArrayType) t).getComponentType();
            return env.getTypeUtils().erasure(t);
        }

        public String qualifiedTypeName() {
            Element e = env.getTypeUtils().asElement(elementType());
            return e instanceof TypeElement ? ((TypeElement) e).getQualifiedName().toString()
                    : elementType().getKind().isPrimitive() || elementType().getKind() == TypeKind.VOID
                            ? elementType().getKind().name().toLowerCase(Locale.ROOT) : elementType().toString();
        }

        public String typeName() {
            Element e = env.getTypeUtils().asElement(elementType());
            return e instanceof TypeElement ? e.getSimpleName().toString() : qualifiedTypeName();
        }

        public String dimension() {
            StringBuilder result = new StringBuilder();
            for (TypeMirror t = type; t.getKind() == TypeKind.ARRAY; t = ((ArrayType) t).getComponentType())
                result.append("[]");
            return result.toString();
        }

        @Override
        public String toString() {
            return qualifiedTypeName() + dimension();
        }
    }
}

package CROSS.global.classloaders;

public final class ClassLoading {

    private ClassLoading() {
    }

    /** The class loader of the program's jar. */
    public static ClassLoader getContextJarClassLoader() {
        return ClassLoading.class.getClassLoader();
    }
}

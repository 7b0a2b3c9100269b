// Build-time only, not part of the program: the system class loader of the widgetset compile
// (vaadin-maven-plugin "compile", -Djava.system.class.loader in its extraJvmArgs; antrun compiles this
// file into target/gwt-loader, which goes on that JVM's boot class path).
// Vaadin 7.7's widgetset compiler (GWT 2.7) was written for JDK 8 and fails on JDK 17 in two places:
// - it lists the class path only from URLClassLoaders, and the JDK 17 application loader is not one
//   ("Check that your module inherits com.google.gwt.core.Core"): this loader is one, over java.class.path;
// - JdtCompiler.JreIndex casts the URL of java/lang/Object.class to JarURLConnection, and on JDK 17 it is
//   a jrt: URL: this loader answers that one resource with a jar: URL of a small temporary jar holding
//   Object.class and one entry per JDK package (the index reads the package names from the entries).

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class GwtCompileClassLoader extends URLClassLoader {

    private static final String OBJECT_CLASS = "java/lang/Object.class";

    private URL jreJarObjectClass;

    public GwtCompileClassLoader(ClassLoader parent) {
        // A class named by -Djava.system.class.loader needs a public constructor taking the parent
        // loader; the JVM passes the application loader here.
        super(classPath(), parent);
    }

    private static URL[] classPath() {
        // Every class path entry becomes a file URL. File.toURI ends an existing directory with
        // "/", so URLClassLoader reads it as a directory, not a jar.
        String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[entries.length];
        for (int i = 0; i < entries.length; i++) {
            try {
                urls[i] = new File(entries[i]).toURI().toURL();
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(entries[i], e);
            }
        }
        return urls;
    }

    @Override
    public URL getResource(String name) {
        // Only Object.class is redirected. Every other resource resolves as usual over
        // java.class.path.
        if (!OBJECT_CLASS.equals(name)) {
            return super.getResource(name);
        }
        // The lock makes the jar be written at most once when several threads ask for
        // Object.class, and all of them get the same URL.
        synchronized (this) {
            if (jreJarObjectClass == null) {
                jreJarObjectClass = writeJreJar();
            }
            return jreJarObjectClass;
        }
    }

    private static URL writeJreJar() {
        try {
            File jar = File.createTempFile("gwt-jre-", ".jar");
            jar.deleteOnExit();
            try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()));
                 InputStream objectClass = Object.class.getResourceAsStream("Object.class")) {
                out.putNextEntry(new JarEntry(OBJECT_CLASS));
                // The entry holds the real bytes of Object.class, read from the running JDK.
                objectClass.transferTo(out);
                for (Module module : ModuleLayer.boot().modules()) {
                    for (String pkg : module.getPackages()) {
                        // java.lang already has the Object.class entry. Writing an entry under the
                        // same package would not fail, but a second entry for a name already
                        // written makes JarOutputStream throw.
                        if (!pkg.equals("java.lang")) {
                            // These entries are empty: the index reads only their package names.
                            out.putNextEntry(new JarEntry(pkg.replace('.', '/') + "/package-info.class"));
                        }
                    }
                }
            }
            // A jar: URL makes openConnection return a JarURLConnection, which is the cast
            // JreIndex performs.
            return new URL("jar:" + jar.toURI() + "!/" + OBJECT_CLASS);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

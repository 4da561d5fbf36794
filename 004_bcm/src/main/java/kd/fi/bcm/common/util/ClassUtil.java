/*
 * Lists the fully qualified names of top-level classes in a package by scanning every classpath
 * root that the context class loader returns for the package path. Directory roots are walked on
 * disk and jar roots are read entry by entry. Both feed one list, so a package spread over several
 * roots is merged, and a name held by two roots appears twice. Nested and inner classes are left
 * out, and roots with other protocols are skipped.
 */
package kd.fi.bcm.common.util;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 扫描类路径（目录与 jar）中某个包下的类
 */
public class ClassUtil {

    private ClassUtil() {
    }

    /**
     * 包下所有顶层类的全名；childPackage 为 true 时包含子包
     */
    public static List<String> getClazzName(String packageName, boolean childPackage) {
        List<String> names = new ArrayList<>();
        String path = packageName.replace('.', '/');
        try {
            Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(path);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    // The file URL is percent-decoded so that paths with spaces or non-ASCII
                    // characters open.
                    addFromDir(new File(URLDecoder.decode(url.getFile(), StandardCharsets.UTF_8.name())), packageName, childPackage, names);
                } else if ("jar".equals(url.getProtocol())) {
                    JarURLConnection conn = (JarURLConnection) url.openConnection();
                    // Caching is turned off so that closing the JarFile in try-with-resources does
                    // not close an instance shared through the URL cache.
                    conn.setUseCaches(false);
                    try (JarFile jar = conn.getJarFile()) {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            String name = entries.nextElement().getName();
                            int slash = name.lastIndexOf('/');
                            // slash == path.length() keeps only entries directly in the package.
                            // For the path a/b, the last slash of a/b/C.class is at 3 and is kept,
                            // while that of a/b/c/D.class is at 5 and is dropped.
                            if (name.startsWith(path + '/') && isTopClass(name) && (childPackage || slash == path.length())) {
                                // Removing the last 6 characters strips .class.
                                names.add(name.substring(0, name.length() - 6).replace('/', '.'));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("scan package " + packageName + " failed", e);
        }
        return names;
    }

    private static void addFromDir(File dir, String packageName, boolean childPackage, List<String> names) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                if (childPackage) {
                    // Subpackage names are built from the directory names, so the recursion
                    // returns names relative to the original package.
                    addFromDir(f, packageName + '.' + f.getName(), true, names);
                }
            } else if (isTopClass(f.getName())) {
                names.add(packageName + '.' + f.getName().substring(0, f.getName().length() - 6));
            }
        }
    }

    private static boolean isTopClass(String name) {
        return name.endsWith(".class") && name.indexOf('$') < 0;
    }
}

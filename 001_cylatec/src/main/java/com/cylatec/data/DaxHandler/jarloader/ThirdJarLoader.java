/*
 * Caches URLClassLoaders built over jar files, rebuilds them when the first jar's modification
 * time changes, and loads classes through them. loadThirdPartModule keeps one shared loader and
 * returns a new instance of the named class. loadThirdPartModuleClass keeps one loader per
 * first-jar path and returns the Class itself. Both skip the file check for five seconds after a
 * load. Both take LOCK to rebuild a loader and to call loadClass, because a rebuild closes the
 * loader it replaces.
 */
package com.cylatec.data.DaxHandler.jarloader;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The third part jar file loader
 *
 */
public class ThirdJarLoader {
    private static final Object LOCK = new Object();
    /**
     * Compared with File.lastModified of the first jar, which returns 0 for a missing file. While
     * the jar is missing, this check finds no change, and only a null moduleLoader causes a load.
     */
    private static long loadedJarLastModifiedTime = 0;//Last modified time of loaded jar file
    private static volatile URLClassLoader moduleLoader = null;
    private static volatile long lastLoadAt = 0;
    /**
     * Keyed by jarFile[0] exactly as the caller passed it, before the fallback path or the file:
     * prefix is applied.
     */
    private static final ConcurrentHashMap<String, URLClassLoader> jarLoaders = new ConcurrentHashMap<>();//One loader per jar file, loading another jar keeps it
    private static final ConcurrentHashMap<String, long[]> jarLoadTimes = new ConcurrentHashMap<>();//Per jar file: {last modified time of loaded jar file, load time}
    private static final long MAX_RELOAD_INTEVAL = 5 * 1000;

    /**
     * 加载第三方模块
     */
    public static Object loadThirdPartModule(String classname, String... jarFile) throws Exception {
        // 如果5秒内，将不再重新加载，不检测是否支持的更新
        if (moduleLoader == null || System.currentTimeMillis() - ThirdJarLoader.lastLoadAt > MAX_RELOAD_INTEVAL) {
            synchronized (ThirdJarLoader.LOCK) {
                boolean needReload = false;

                String orgJarFile = jarFile[0];
                for (int i = 0; i < jarFile.length; i++) {
                    // The prefix is written into the jarFile array itself, so a caller that passes
                    // its own array gets it back changed. orgJarFile keeps the plain path for the
                    // File check.
                    jarFile[i] = "file:" + jarFile[i];
                }

                long shouldLoadFileTime = new File(orgJarFile).lastModified();
                // 如果不相同，说明jar文件被修改了
                if (shouldLoadFileTime != ThirdJarLoader.loadedJarLastModifiedTime) {
                    needReload = true;
                }

                if (ThirdJarLoader.moduleLoader == null || needReload) {

                    if (ThirdJarLoader.moduleLoader != null) {
                        ThirdJarLoader.moduleLoader.close();
                    }
                    URL[] urls = new URL[jarFile.length];
                    for (int i = 0; i < urls.length; i++) {
                        urls[i] = new URL(jarFile[i]);
                    }
                    // The parent is the calling thread's context class loader, so classes not
                    // found in the jars resolve through it.
                    ThirdJarLoader.moduleLoader = new URLClassLoader(urls, Thread.currentThread().getContextClassLoader());

                    ThirdJarLoader.loadedJarLastModifiedTime = shouldLoadFileTime;
                    // This is set only on a rebuild. If the window has passed but the jar is
                    // unchanged, lastLoadAt stays old, and every later call re-checks the file
                    // under the lock.
                    ThirdJarLoader.lastLoadAt = System.currentTimeMillis();
                }
            }
        }
        Class<?> moduleClass;
        synchronized (ThirdJarLoader.LOCK) {//重新加载会关闭旧的loader, 在锁内用当前的loader加载类
            moduleClass = ThirdJarLoader.moduleLoader.loadClass(classname);
        }
        // Class.newInstance needs an accessible no-argument constructor and passes on anything
        // that constructor throws.
        return moduleClass.newInstance();
    }

    /**
     * 加载第三方模块的类
     */
    public static Class<?> loadThirdPartModuleClass(String classname, String... jarFile) throws Exception {
        // 如果5秒内，将不再重新加载，不检测是否支持的更新
        String askedJarFile = jarFile[0];
        URLClassLoader moduleLoader = ThirdJarLoader.jarLoaders.get(askedJarFile);
        // The || short-circuits, so the time array is read only once a loader exists for this key.
        // Index 1 is the load time.
        if (moduleLoader == null || System.currentTimeMillis() - ThirdJarLoader.jarLoadTimes.get(askedJarFile)[1] > MAX_RELOAD_INTEVAL) {
            synchronized (ThirdJarLoader.LOCK) {
                boolean needReload = false;
                for (int i = 0; i < jarFile.length; i++) {
                    if (!new File(jarFile[i]).exists()) {
                        // A path that does not exist is rebuilt from its part after the last '/',
                        // placed under a directory relative to the working directory. For example,
                        // /opt/x/a.jar becomes ../002_DaX/data/libs/a.jar.
                        jarFile[i] = "../002_DaX/data/libs" + jarFile[i].substring(jarFile[i].lastIndexOf('/'));
                    }
                }
                String orgJarFile = jarFile[0];
                for (int i = 0; i < jarFile.length; i++) {
                    jarFile[i] = "file:" + jarFile[i];
                }

                long shouldLoadFileTime = new File(orgJarFile).lastModified();

                // 如果不相同，说明jar文件被修改了
                moduleLoader = ThirdJarLoader.jarLoaders.get(askedJarFile);
                if (moduleLoader == null || shouldLoadFileTime != ThirdJarLoader.jarLoadTimes.get(askedJarFile)[0]) {
                    needReload = true;
                }

                if (needReload) {
                    if (moduleLoader != null) {
                        moduleLoader.close();
                    }
                    URL[] urls = new URL[jarFile.length];
                    for (int i = 0; i < urls.length; i++) {
                        urls[i] = new URL(jarFile[i]);
                    }
                    moduleLoader = new URLClassLoader(urls, Thread.currentThread().getContextClassLoader());

                    ThirdJarLoader.jarLoadTimes.put(askedJarFile, new long[] { shouldLoadFileTime, System.currentTimeMillis() });
                    ThirdJarLoader.jarLoaders.put(askedJarFile, moduleLoader);
                }
            }
        }
        synchronized (ThirdJarLoader.LOCK) {//重新加载会关闭旧的loader, 在锁内用当前的loader加载类
            return ThirdJarLoader.jarLoaders.get(askedJarFile).loadClass(classname);
        }
    }
}

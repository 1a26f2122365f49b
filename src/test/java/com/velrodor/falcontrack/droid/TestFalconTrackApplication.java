package com.velrodor.falcontrack.droid;

import android.os.HandlerThread;

import com.tortalia.droid.MobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.job.JobManager;
import com.tortalia.mobile.storage.IDAOFactory;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;
import org.robolectric.TestLifecycleApplication;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The application the tests run (robolectric.properties): FalconTrackApplication started as in a
 * new process. Robolectric makes a new application and new files for each test but keeps the
 * classes loaded, so the app's singletons would keep the previous test's platform factory, user
 * and settings. Before the app sets itself up, each singleton already made (a static field of its
 * own class) is made again with its own constructor, or dropped for its getInstance to make; those
 * that read stored data (the key-value store, the messenger factory) once the app sets its DAO
 * factory. After the
 * test the app's looper threads stop and it exits, as its process would end.
 */
public class TestFalconTrackApplication extends FalconTrackApplication implements TestLifecycleApplication {

    private static List<Field> singletons;
    private static final List<Field> remaining = new ArrayList<>();
    private final Set<Thread> earlierThreads = new HashSet<>(Thread.getAllStackTraces().keySet());

    @Override
    public void beforeTest(Method method) {}

    @Override
    public void prepareTest(Object test) {}

    /** The process ends: the app's looper threads stop and the app exits, so none works on in the next test. */
    @Override
    public void afterTest(Method method) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && !earlierThreads.contains(thread)) ((HandlerThread) thread).quit();
        }
        exitApplication();
        JobManager.setJobHandler(null);
    }

    /**
     * The process ends as after a test, and the app starts again as a new process over the same
     * files, database and preferences (a device restarting the app).
     */
    public void restartProcess() {
        afterTest(null);
        onCreate();
    }

    /**
     * The platform factory the app has just made is swapped for one that makes the remaining
     * singletons again as soon as the app sets its DAO factory: before the app sets itself up over
     * them (a stored user's messenger), as their classes would first load then in a new process.
     */
    @Override
    protected void prepareBuildInfo() {
        mMobilePlatformFactory = new MobilePlatformFactory() {
            @Override
            public <T extends IDAOFactory> void setDAOFactory(T daoFactory) {
                super.setDAOFactory(daoFactory);
                renewRemainingSingletons();
            }
        };
        mMobilePlatformFactory.setApplication(this);
        super.prepareBuildInfo();
        MobilePlatformFactoryLocator.setMobilePlatformFactory(mMobilePlatformFactory);
        renewSingletons();
    }

    /**
     * Makes again, with the platform factory now located, each singleton already made; those that
     * need the DAO factory wait for {@link #renewRemainingSingletons()} (tests with an application of
     * their own call both once they have set theirs).
     */
    public static synchronized void renewSingletons() {
        remaining.clear();
        for (Field field : singletons()) {
            if (isInitialized(field.getDeclaringClass()) && !renew(field)) remaining.add(field);
        }
    }

    /** Makes again the singletons that needed the DAO factory (the key-value store, the messenger factory). */
    public static synchronized void renewRemainingSingletons() {
        for (Field field : remaining) renew(field);
        remaining.clear();
    }

    /** False when the constructor needs what is not set up yet. */
    private static boolean renew(Field field) {
        try {
            if (field.get(null) == null) return true;
            Object fresh = null;
            try {
                Constructor<?> constructor = field.getDeclaringClass().getDeclaredConstructor();
                constructor.setAccessible(true);
                fresh = constructor.newInstance();
            } catch (NoSuchMethodException e) {
                // made by a factory method with arguments: getInstance makes it again
            } catch (ReflectiveOperationException | RuntimeException e) {
                return false;
            }
            field.set(null, fresh);
            return true;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The static, non-final fields of the app's classes that hold an instance of their own class. */
    private static synchronized List<Field> singletons() {
        if (singletons != null) return singletons;
        singletons = new ArrayList<>();
        ClassLoader loader = FalconTrackApplication.class.getClassLoader();
        try {
            String self = FalconTrackApplication.class.getName().replace('.', '/') + ".class";
            Path root = Paths.get(loader.getResource(self).toURI()).getParent();
            for (int i = self.split("/").length - 1; i > 0; i--) root = root.getParent();
            List<String[]> found = new ArrayList<>();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    String name = root.relativize(file).toString().replace(File.separatorChar, '/');
                    if (!name.endsWith(".class") || !(name.startsWith("com/velrodor/") || name.startsWith("com/tortalia/"))) continue;
                    // read from the class file, so that no class is loaded for it
                    final String type = name.substring(0, name.length() - 6);
                    new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override
                        public FieldVisitor visitField(int access, String field, String descriptor, String signature, Object value) {
                            if ((access & Opcodes.ACC_STATIC) != 0 && (access & Opcodes.ACC_FINAL) == 0
                                    && descriptor.equals("L" + type + ";")) found.add(new String[]{type.replace('/', '.'), field});
                            return null;
                        }
                    }, ClassReader.SKIP_CODE);
                }
            }
            for (String[] singleton : found) {
                Field field = Class.forName(singleton[0], false, loader).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                singletons.add(field);
            }
        } catch (IOException | URISyntaxException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return singletons;
    }

    /** Whether the class has run its static initialiser (only those hold a previous test's instance). */
    private static boolean isInitialized(Class<?> type) {
        try {
            Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object unsafe = theUnsafe.get(null);
            Method shouldBeInitialized = unsafe.getClass().getMethod("shouldBeInitialized", Class.class);
            return !(Boolean) shouldBeInitialized.invoke(unsafe, type);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

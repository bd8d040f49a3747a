/*
 * Tests schema import and refactoring for jartest.Gauge, a class that exists only as compiled
 * class files. Each test compiles a version of Gauge into the temporary directory, with chosen
 * fields and a chosen class-file modification time. A persister then loads Gauge from those
 * classes, or from a jar built from them. The refactoring tests store through one persister and
 * close it. They then open a second persister on a later class version, refactor, and read records
 * back through a SELECT query.
 */
package xeptest;

import com.selberix.xep.Event;
import com.selberix.xep.EventPersister;
import com.selberix.xep.EventQuery;
import com.selberix.xep.XEPException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.tools.ToolProvider;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Classes that only exist as class files: imported from a jar, and changed after import.
 */
class SchemaChangeTest {

    /**
     * JUnit injects a fresh temporary directory per test; every source, class directory and jar
     * lives under it.
     */
    @TempDir
    Path dir;

    /**
     * Taken when each test instance is created, so each test gets its own namespace and sees no
     * records from other tests.
     */
    private final String namespace = "SCHEMA" + System.nanoTime();

    /** Compiles jartest.Gauge with the given fields; the class file gets the given modification time. */
    private Path compile(String version, String fields, long modified) throws Exception {
        // The version prefix keeps v1, v2 and v3 in separate directories, so a later compile never
        // overwrites an earlier class.
        Path src = Files.createDirectories(dir.resolve(version + "/src/jartest"));
        Path out = Files.createDirectories(dir.resolve(version + "/classes"));
        // The fields text is spliced in verbatim: "String label; int level;" gives public class
        // Gauge { String label; int level; }.
        Path source = Files.writeString(src.resolve("Gauge.java"), "package jartest; public class Gauge { " + fields + " }");
        // A nonzero compiler result fails the test here, before a directory without Gauge.class is
        // returned.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.toString(), source.toString()));
        // setLastModified returns false when the time can't be set, which fails the test; later
        // versions are given later times.
        assertTrue(out.resolve("jartest/Gauge.class").toFile().setLastModified(modified));
        return out;
    }

    private EventPersister persister(Path classes) throws Exception {
        EventPersister persister = new EventPersister();
        persister.connect("localhost", 1972, namespace, "u", "p");
        // With null, no class loader is set, and Gauge has to come from an imported jar instead.
        if (classes != null) {
            persister.setClassLoader(new URLClassLoader(new URL[] {classes.toUri().toURL()}));
        }
        return persister;
    }

    /**
     * Takes name/value pairs: gauge(p, "label", "new", "level", 3) sets label and then level, with
     * Field.set unboxing 3 into the int field.
     */
    private Object gauge(EventPersister persister, Object... fieldValues) throws Exception {
        // The class comes from the persister, so the instance matches the Gauge version that the
        // persister loaded.
        Class<?> type = persister.getClassInfo("jartest.Gauge").clazz;
        Object gauge = type.getDeclaredConstructor().newInstance();
        for (int i = 0; i < fieldValues.length; i += 2) {
            Field f = type.getDeclaredField((String) fieldValues[i]);
            f.setAccessible(true);
            f.set(gauge, fieldValues[i + 1]);
        }
        return gauge;
    }

    private static Object read(Object object, String field) throws Exception {
        // Uses the runtime class, because results are instances of a class that the test can't
        // name at compile time.
        Field f = object.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(object);
    }

    private List<Object> all(EventPersister persister) {
        EventQuery<Object> query = persister.getEvent("jartest.Gauge").createQuery("SELECT * FROM jartest.Gauge");
        query.execute();
        return query.getAll();
    }

    @Test
    void importsTheClassesOfAJar() throws Exception {
        Path classes = compile("jar", "String label;", 1_000_000_000_000L);
        File jar = dir.resolve("gauges.jar").toFile();
        // Try-with-resources closes the jar stream, so the jar is complete before importSchema
        // reads it.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()))) {
            out.putNextEntry(new JarEntry("jartest/"));
            out.putNextEntry(new JarEntry("jartest/Gauge.class"));
            out.write(Files.readAllBytes(classes.resolve("jartest/Gauge.class")));
        }
        EventPersister persister = persister(null);
        // The jar holds one class, so the import must report exactly jartest.Gauge.
        assertArrayEquals(new String[] {"jartest.Gauge"}, persister.importSchema(jar.getPath()));
        persister.getEvent("jartest.Gauge").store(gauge(persister, "label", "from the jar"));
        assertEquals("from the jar", read(all(persister).get(0), "label"));
        persister.close();
    }

    @Test
    void refactorsAClassThatGainedADatatypeField() throws Exception {
        EventPersister before = persister(compile("v1", "String label; int x$y;", 1_000_000_000_000L));
        before.importSchema("jartest.Gauge");
        before.getEvent("jartest.Gauge").store(gauge(before, "label", "old"));
        before.close();

        // v2 keeps the v1 fields, adds int level, and gets a later modification time.
        EventPersister after = persister(compile("v2", "String label; int x$y; int level;", 1_000_000_100_000L));
        after.refactorEvent("jartest.Gauge");
        Event gauges = after.getEvent("jartest.Gauge");
        gauges.store(gauge(after, "label", "new", "level", 3));
        List<Object> all = all(after);
        // The record stored under v1 had no level and reads back with the int default 0.
        assertEquals(List.of("old", 0, "new", 3),
            List.of(read(all.get(0), "label"), read(all.get(0), "level"), read(all.get(1), "label"), read(all.get(1), "level")));
        after.close();

        // v3 changes label from String to int, and the refactor must refuse it.
        EventPersister retyped = persister(compile("v3", "int label; int x$y;", 1_000_000_200_000L));
        XEPException refused = assertThrows(XEPException.class, () -> retyped.refactorEvent("jartest.Gauge"));
        assertTrue(refused.getMessage().startsWith("Types for field label do not match"));
        retyped.close();
    }

    @Test
    void parallelFetchReportsARecordItCannotRead() throws Exception {
        EventPersister before = persister(compile("v1", "Integer level;", 1_000_000_000_000L));
        before.importSchema("jartest.Gauge");
        // No pairs are passed, so the stored record has a null Integer level.
        before.getEvent("jartest.Gauge").store(gauge(before));
        before.close();

        EventPersister after = persister(compile("v2", "int level;", 1_000_000_100_000L));
        after.refactorEvent("jartest.Gauge");
        EventQuery<Object> query = after.getEvent("jartest.Gauge").createQuery("SELECT * FROM jartest.Gauge");
        // After level turns into a primitive int, fetching that record must throw rather than fill
        // in a value.
        assertThrows(XEPException.class, () -> query.executeAndFetchAll(3), "a null level can't be read into an int");
        after.close();
    }
}

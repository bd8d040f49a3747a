package com.selberix.xep.internal;

import com.selberix.xep.EventPersister;
import com.selberix.xep.XEPException;
import com.selberix.xep.annotations.Id;
import com.selberix.xep.annotations.Index;

import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Sends the definition of Java classes to the server, which generates a server class (and its
 * table and global) for each.
 */
public final class Generator {

    private final EventPersister persister;
    private boolean flat = true;

    public Generator(EventPersister persister) {
        this.persister = persister;
    }

    /**
     * @param flat true imports a class with all its fields in one record; false imports each of its
     *        superclasses as a server class of its own
     */
    public void setImportMode(boolean flat) {
        this.flat = flat;
    }

    /**
     * Imports clazz, then the classes its fields hold objects of (and its superclasses first when
     * not flat).
     *
     * @return the names of the server classes generated
     */
    public List<String> generate(String className, Class clazz) {
        List<String> generated = new ArrayList<>();
        generate(clazz, generated, new LinkedHashSet<>());
        return generated;
    }

    private void generate(Class clazz, List<String> generated, Set<Class> seen) {
        // This guard ends cycles between classes that reference each other and keeps each class
        // from being imported twice.
        if (!seen.add(clazz)) {
            return;
        }
        // This throws XEPException for an ineligible class before anything is sent to the server.
        TypeMap.isEvent(clazz, new ArrayDeque<Class>());
        Class superClass = clazz.getSuperclass();
        boolean inherits = !flat && superClass != null && superClass != Object.class;
        if (inherits) {
            // The superclass is imported, and so added to generated, before the subclass that
            // names it.
            generate(superClass, generated, seen);
        }
        Set<Class> referenced = new LinkedHashSet<>();
        VList fields = persister.getList();
        for (FieldInfo f : FieldInfo.getFieldInfo(persister, clazz, flat)) {
            fields.append(TypeMap.normalizeName(f.field.getName()));
            fields.append(TypeMap.getCOSType(f.field, f.field.getType(), persister.getInterfaceResolver(), referenced));
        }
        String ids = "", generatedId = "", indexes = "";
        // Ids and indexes come from the whole hierarchy even when not flat, so annotations on
        // superclass fields always count.
        for (FieldInfo f : FieldInfo.getFieldInfo(persister, clazz, true)) {
            Id id = f.field.getAnnotation(Id.class);
            if (id != null && id.generated()) {
                // Only the last field with a generated id is kept.
                generatedId = f.field.getName();
            } else if (id != null) {
                // Id fields are joined by ':', for example "a:b". When there are none, "%%" is
                // sent instead.
                ids += (ids.isEmpty() ? "" : ":") + f.field.getName();
            }
            if (f.field.getAnnotation(Index.class) != null) {
                indexes += (indexes.isEmpty() ? "" : ",") + TypeMap.normalizeName(f.field.getName());
            }
        }
        String name = TypeMap.normalizeName(clazz.getName());
        Object error = persister.callFunction("ImportClass", "%apiXEP", name, clazz.getName(), flat ? "1" : "0",
            inherits ? TypeMap.normalizeName(superClass.getName()) : "", getClassLastCompiled(clazz),
            fields.copyData(), ids.isEmpty() ? "%%" : ids, generatedId, indexes);
        // Recycling is possible here because copyData handed the call its own copy of the field
        // list.
        persister.recycleList(fields);
        if (!"".equals(error)) {
            throw new XEPException("Importing " + clazz.getName() + " failed: " + error);
        }
        generated.add(name);
        // Referenced classes are imported after clazz, so clazz's name precedes theirs in
        // generated.
        for (Class r : referenced) {
            generate(r, generated, seen);
        }
    }

    /**
     * @return the last-modified time of the class file, "0" when it can't be found
     */
    public static String getClassLastCompiled(Class clazz) {
        try {
            // The resource is looked up by simple name, relative to the class's package:
            // "com.x.Outer$Inner" gives "Outer$Inner.class".
            URL classFile = clazz.getResource(clazz.getName().substring(clazz.getName().lastIndexOf('.') + 1) + ".class");
            // URLConnection reports 0 when the time is unknown, matching the not-found case.
            return classFile == null ? "0" : Long.toString(classFile.openConnection().getLastModified());
        } catch (Exception ex) {
            return "0";
        }
    }
}

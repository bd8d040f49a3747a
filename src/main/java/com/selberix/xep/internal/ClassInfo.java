package com.selberix.xep.internal;

import com.selberix.xep.EventPersister;
import com.selberix.xep.annotations.Id;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * What the client knows of a Java class and the server class it was imported as.
 */
public final class ClassInfo {

    public final Class clazz;
    /** True when the class was imported flat: one record holds all its fields, inherited ones too. */
    public boolean flat = true;
    public String cosClassName;
    public String globalName;
    public byte[] globalNameAsBytes;
    public int indexCount;
    /** The stored fields of the class itself, in the server's order. */
    public FieldInfo[] fieldInfo;
    public FieldInfo[] idKeys;
    /** The @Id(generated = true) field that receives the server-assigned id, if any. */
    public Field generatedKeyField;
    /** The classes whose fields make up a record, superclasses first. */
    List<Class> inheritancePath;

    private final EventPersister persister;

    public ClassInfo(Class clazz, EventPersister persister) {
        this.clazz = clazz;
        this.persister = persister;
    }

    /**
     * A flat class's record holds its own field list; otherwise each superclass adds its fields first.
     */
    public void setInheritancePath() {
        LinkedList<Class> path = new LinkedList<>();
        // clazz is always taken. When flat, the walk stops there. Otherwise it climbs up to
        // Object, adding at the front. For C extends B extends A, the path is [A, B, C].
        for (Class c = clazz; c != null && c != Object.class && (c == clazz || !flat); c = c.getSuperclass()) {
            path.addFirst(c);
        }
        inheritancePath = path;
    }

    /**
     * The ClassInfo of each class on the inheritance path.
     */
    List<ClassInfo> recordClasses() {
        List<ClassInfo> infos = new ArrayList<>();
        for (Class c : inheritancePath) {
            // The class itself uses this. Its superclasses are looked up through the persister.
            infos.add(c == clazz ? this : persister.getClassInfo(c));
        }
        return infos;
    }

    /**
     * Takes the id keys from the @Id annotations when the server reported none.
     */
    public void processIdAnnotation(FieldInfo[] fields) {
        List<FieldInfo> keys = new ArrayList<>();
        for (FieldInfo f : fields) {
            // Fields are kept in the order given, which sets the order of a composite key.
            Id id = f.field.getAnnotation(Id.class);
            if (id != null) {
                keys.add(f);
                // When several fields are marked generated, the last one wins.
                if (id.generated()) {
                    generatedKeyField = f.field;
                }
            }
        }
        // With no marked fields, idKeys keeps whatever it held before, null included.
        if (!keys.isEmpty()) {
            idKeys = keys.toArray(new FieldInfo[0]);
        }
    }

    /**
     * Takes the Java side of the server's id keys from fields; a key field that fields lacks keeps a
     * FieldInfo whose clazz is null.
     */
    public void processIdKeys(FieldInfo[] fields) {
        // Needs idKeys already set. Each key is replaced by the entry of fields with an equal
        // Field.
        fieldInfo = fields;
        for (int i = 0; i < idKeys.length; i++) {
            for (FieldInfo f : fields) {
                if (f.field.equals(idKeys[i].field)) {
                    idKeys[i] = f;
                }
            }
            // The generated field is read again from the key field's own annotation.
            Id id = idKeys[i].field.getAnnotation(Id.class);
            if (id != null && id.generated()) {
                generatedKeyField = idKeys[i].field;
            }
        }
    }
}

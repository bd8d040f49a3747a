/*
 * Turns stored records back into objects. The byte[] entry point borrows a VList from the
 * persister, creates an instance with the no-argument constructor and fills it. The VList entry
 * point walks the fields of each class on the inheritance path, taking one list element per field.
 * value converts each element by the field's declared type, recursing into arrays, maps,
 * collections and nested objects. When an event is given, its fetch level decides which kinds of
 * field are consumed but left unset; with no event, every field is read.
 */
package com.selberix.xep.internal;

import com.selberix.xep.Event;
import com.selberix.xep.EventPersister;
import com.selberix.xep.XEPException;

import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads objects back from the records Serializer writes, skipping what the event's fetch level
 * names. A record that ends early (written before the class gained fields) leaves the remaining
 * fields at their defaults.
 */
public final class Deserializer {

    private Deserializer() {}

    /**
     * @return the object, or null when data is null (no such object)
     */
    public static Object readObject(Event event, EventPersister persister, ClassInfo classInfo, byte[] data, String[] idkeys) {
        if (data == null) {
            return null;
        }
        VList vlist = persister.getList(data);
        Object object = readObject(event, persister, classInfo, vlist, createObject(persister, classInfo.clazz));
        // The list is handed back to the persister once the object has been filled.
        persister.recycleList(vlist);
        return object;
    }

    /**
     * Fills object's fields from the record at vlist's position.
     */
    public static Object readObject(Event event, EventPersister persister, ClassInfo classInfo, VList vlist, Object object) {
        try {
            for (ClassInfo info : classInfo.recordClasses()) {
                for (FieldInfo f : info.fieldInfo) {
                    // For example, a record with 2 elements read into 3 fields leaves the third
                    // field at 0 or null.
                    if (vlist.atEnd()) {
                        return object;
                    }
                    // The element is consumed even when the field is skipped, so later fields stay
                    // aligned with their positions in the record.
                    Object raw = vlist.getNext();
                    if (!skipped(event, f)) {
                        f.field.set(object, value(event, persister, f.clazz, f.types, raw));
                    }
                }
            }
        } catch (IllegalAccessException ex) {
            throw new XEPException(ex);
        }
        return object;
    }

    /**
     * @return a new instance made with the class's constructor without arguments
     */
    public static Object createObject(EventPersister persister, Class clazz) {
        try {
            java.lang.reflect.Constructor constructor = clazz.getDeclaredConstructor();
            // This lets private or package-private constructors work, such as the implicit one of
            // a nested class that is not public.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception ex) {
            throw new XEPException(ex);
        }
    }

    private static boolean skipped(Event event, FieldInfo f) {
        if (event == null) {
            return false;
        }
        // Array fields are checked first, then lists, sets and maps, and any other field is
        // skipped only when its type is an object type.
        if (f.clazz.isArray()) {
            return event.skipArrays();
        }
        if (f.isListOrSet() || f.isMap()) {
            return event.skipCollections();
        }
        return f.isTypeObject() && event.skipObjects();
    }

    private static Object value(Event event, EventPersister persister, Class type, FieldInfo[] types, Object raw) throws IllegalAccessException {
        if (raw instanceof Date) {
            // The Date becomes the java.sql subtype that the field declares, keeping the same
            // milliseconds; any other declared type receives the Date unchanged.
            long time = ((Date) raw).getTime();
            return type == java.sql.Timestamp.class ? new java.sql.Timestamp(time) : type == java.sql.Date.class
                ? new java.sql.Date(time) : type == java.sql.Time.class ? new java.sql.Time(time) : raw;
        }
        if (!(raw instanceof VList)) {
            return raw;
        }
        VList list = (VList) raw;
        // This throwaway FieldInfo is used only to ask whether the declared type is a map or a
        // list or set.
        FieldInfo kind = new FieldInfo(persister, true);
        kind.clazz = type;
        if (type.isArray()) {
            List<Object> items = new ArrayList<>();
            // Items are gathered first because the array's size is known only once the list has
            // been read to its end.
            while (!list.atEnd()) {
                items.add(value(event, persister, type.getComponentType(), null, list.getNext()));
            }
            Object array = Array.newInstance(type.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                // Array.set unwraps boxed values for primitive component types; for example,
                // Integer items fill an int[].
                Array.set(array, i, items.get(i));
            }
            return array;
        }
        if (kind.isMap()) {
            // A LinkedHashMap is used when the declared type is an interface or abstract, which
            // keeps the stored order of the entries.
            Map<Object, Object> map = (Map<Object, Object>) newInstance(persister, type, LinkedHashMap.class);
            while (!list.atEnd()) {
                // Keys and values alternate in the list, with types[0] describing keys and
                // types[1] values; for example, [k1, v1, k2, v2] gives two entries.
                Object key = value(event, persister, types[0].clazz, types[0].types, list.getNext());
                map.put(key, value(event, persister, types[1].clazz, types[1].types, list.getNext()));
            }
            return map;
        }
        if (kind.isListOrSet()) {
            Collection<Object> items = (Collection<Object>) newInstance(persister, type,
                Set.class.isAssignableFrom(type) ? LinkedHashSet.class : ArrayList.class);
            while (!list.atEnd()) {
                items.add(value(event, persister, types[0].clazz, types[0].types, list.getNext()));
            }
            return items;
        }
        // Any other list is a nested object: its first element is the server class name that picks
        // the Java class, and the remaining elements are that object's fields.
        ClassInfo info = persister.getClassInfo((String) list.getNext());
        return readObject(event, persister, info, list, createObject(persister, info.clazz));
    }

    private static Object newInstance(EventPersister persister, Class type, Class fallback) {
        boolean concrete = !type.isInterface() && !Modifier.isAbstract(type.getModifiers());
        return createObject(persister, concrete ? type : fallback);
    }
}

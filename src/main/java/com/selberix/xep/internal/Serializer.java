package com.selberix.xep.internal;

import com.selberix.xep.Event;
import com.selberix.xep.EventPersister;
import com.selberix.xep.XEPException;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Writes an object's fields into a VList record, in the order of its ClassInfo. Datatypes are
 * single elements; arrays, collections, maps and objects are nested lists, a map as its keys and
 * values in turn and an object as its class name followed by its own record.
 */
public final class Serializer {

    private Serializer() {}

    /**
     * @return a list from the persister's pool holding the record
     */
    public static VList writeObject(Event event, EventPersister persister, Object object, ClassInfo classInfo) {
        VList vlist = persister.getList();
        writeObject(event, persister, object, classInfo, vlist);
        return vlist;
    }

    public static void writeObject(Event event, EventPersister persister, Object object, ClassInfo classInfo, VList vlist) {
        try {
            // A record is the fields of each class from recordClasses, written in that order.
            for (ClassInfo info : classInfo.recordClasses()) {
                for (FieldInfo f : info.fieldInfo) {
                    append(persister, vlist, f.field.get(object));
                }
            }
        } catch (IllegalAccessException ex) {
            throw new XEPException(ex);
        }
    }

    private static void append(EventPersister persister, VList vlist, Object value) {
        // byte[] is tested before arrays, so it becomes a single BYTES element rather than a
        // nested list of bytes.
        if (value == null || value instanceof byte[] || TypeMap.isDatatype(value.getClass())) {
            vlist.append(value);
            return;
        }
        VList nested = persister.getList();
        if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                append(persister, nested, Array.get(value, i));
            }
        } else if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                append(persister, nested, element);
            }
        } else if (value instanceof Map) {
            // Keys and values alternate: {a=1, b=2} is written as ["a", 1, "b", 2], in the map's
            // iteration order.
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                append(persister, nested, entry.getKey());
                append(persister, nested, entry.getValue());
            }
        } else {
            // The runtime class name comes first, so a value of a subclass is written with its own
            // class's record.
            nested.append(value.getClass().getName());
            writeObject(null, persister, value, persister.getClassInfo(value.getClass()), nested);
        }
        // append copies the nested data, which is why the nested list can be recycled on the next
        // line.
        vlist.append(nested);
        persister.recycleList(nested);
    }
}

package com.selberix.xep.internal;

import com.selberix.xep.EventPersister;
import com.selberix.xep.InterfaceResolver;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What is stored of one field, or of one type argument of a collection field.
 */
public final class FieldInfo {

    public Field field;
    /** The class of the value: the declared type, or its implementation for an interface. */
    public Class clazz;
    /** For List and Set the element type; for Map the key and value types. */
    public FieldInfo[] types;

    private final EventPersister persister;
    private final boolean flat;

    public FieldInfo(EventPersister persister, boolean flat) {
        this.persister = persister;
        this.flat = flat;
    }

    /**
     * The stored fields of clazz, neither static nor transient: with its superclasses' fields first
     * when flat, its own fields only otherwise.
     */
    public static FieldInfo[] getFieldInfo(EventPersister persister, Class clazz, boolean flat) {
        List<FieldInfo> fields = new ArrayList<>();
        // Recursing with flat true collects the whole chain up to Object, so the root superclass's
        // fields come first.
        if (flat && clazz.getSuperclass() != null && clazz.getSuperclass() != Object.class) {
            fields.addAll(List.of(getFieldInfo(persister, clazz.getSuperclass(), true)));
        }
        for (Field f : clazz.getDeclaredFields()) {
            // Static, transient and synthetic fields are never stored; a synthetic field is one
            // such as the outer-instance reference of an inner class.
            if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !f.isSynthetic()) {
                // This lets private fields be read and written through field.get and set.
                f.setAccessible(true);
                FieldInfo info = new FieldInfo(persister, flat).describe(f.getGenericType());
                info.field = f;
                fields.add(info);
            }
        }
        return fields.toArray(new FieldInfo[0]);
    }

    private FieldInfo describe(Type type) {
        Type raw = type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type;
        // A type variable or wildcard is not a Class, so its value class is taken as Object.
        clazz = raw instanceof Class ? (Class) raw : Object.class;
        InterfaceResolver resolver = persister == null ? null : persister.getInterfaceResolver();
        // Lists, sets and maps keep their interface here, so they are still recognised as
        // collections. Other interfaces take the resolver's implementation class.
        if (clazz.isInterface() && resolver != null && !isListOrSet() && !isMap()) {
            clazz = resolver.getImplementationClass(clazz);
        }
        if (isListOrSet() || isMap()) {
            // A raw collection field gets two Object arguments, even for a List or Set. So types
            // then has length 2.
            Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()
                : new Type[] {Object.class, Object.class};
            types = new FieldInfo[args.length];
            for (int i = 0; i < args.length; i++) {
                types[i] = new FieldInfo(persister, flat).describe(args[i]);
            }
        }
        return this;
    }

    /**
     * @return true for a field holding an object of a class that is stored with its own fields
     */
    public boolean isTypeObject() {
        return !clazz.isArray() && !TypeMap.isDatatype(clazz) && !isListOrSet() && !isMap();
    }

    public boolean isListOrSet() {
        return List.class.isAssignableFrom(clazz) || Set.class.isAssignableFrom(clazz)
            || clazz == Collection.class;
    }

    public boolean isMap() {
        return Map.class.isAssignableFrom(clazz);
    }
}

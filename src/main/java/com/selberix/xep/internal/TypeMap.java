package com.selberix.xep.internal;

import com.selberix.xep.InterfaceResolver;
import com.selberix.xep.XEPException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * How Java types map to the server's: datatypes, type names, class names, id values, and which
 * classes can be stored at all.
 */
public final class TypeMap {

    private static final Map<Class, String> DATATYPES = new HashMap<>();

    static {
        // Row i of names belongs to row i of classes. A primitive and its wrapper map to the same
        // server type.
        String[][] names = {{"int", "%Integer"}, {"long", "%BigInt"}, {"short", "%SmallInt"}, {"byte", "%TinyInt"},
            {"boolean", "%Boolean"}, {"double", "%Double"}, {"float", "%Float"}, {"char", "%Char"}};
        Class[][] classes = {{int.class, Integer.class}, {long.class, Long.class}, {short.class, Short.class},
            {byte.class, Byte.class}, {boolean.class, Boolean.class}, {double.class, Double.class},
            {float.class, Float.class}, {char.class, Character.class}};
        for (int i = 0; i < names.length; i++) {
            DATATYPES.put(classes[i][0], names[i][1]);
            DATATYPES.put(classes[i][1], names[i][1]);
        }
        DATATYPES.put(String.class, "%String");
        DATATYPES.put(BigDecimal.class, "%Numeric");
        // Lookup is by exact class, so subclasses of these are not datatypes. Timestamp, a
        // java.util.Date subclass, needs its own entry.
        DATATYPES.put(java.util.Date.class, "%TimeStamp");
        DATATYPES.put(java.sql.Timestamp.class, "%TimeStamp");
        DATATYPES.put(java.sql.Date.class, "%Date");
        DATATYPES.put(java.sql.Time.class, "%Time");
    }

    private TypeMap() {}

    /**
     * @return true for the types stored as single values (and as columns by the server)
     */
    public static boolean isDatatype(Class type) {
        return DATATYPES.containsKey(type);
    }

    /**
     * The server's name for a Java class or field name: nested classes use '.' for '$'.
     */
    public static String normalizeName(String name) {
        // For example, "com.a.Outer$Inner" becomes "com.a.Outer.Inner".
        return name.replace('$', '.');
    }

    /**
     * The server's type name for a field of type (field may be null for array components and type
     * arguments). Classes of the objects met are added to referenced, so that they can be imported.
     */
    public static String getCOSType(Field field, Class type, InterfaceResolver resolver, Set<Class> referenced) {
        if (isDatatype(type)) {
            return DATATYPES.get(type);
        }
        if (type.isArray()) {
            // For example, int[][] gives "array<array<%Integer>>".
            return "array<" + getCOSType(null, type.getComponentType(), resolver, referenced) + ">";
        }
        FieldInfo info = new FieldInfo(null, true);
        info.clazz = type;
        if (info.isListOrSet() || info.isMap()) {
            StringBuilder name = new StringBuilder(info.isMap() ? "map<" : "list<");
            // Type arguments come only from the field's own generic type. A List reached through
            // an array or a type argument has none and gives "list<>".
            Type generic = field == null ? null : field.getGenericType();
            Type[] args = generic instanceof ParameterizedType ? ((ParameterizedType) generic).getActualTypeArguments() : new Type[0];
            for (int i = 0; i < args.length; i++) {
                name.append(i > 0 ? ";" : "").append(args[i] instanceof Class
                    ? getCOSType(null, (Class) args[i], resolver, referenced) : "object");
            }
            return name.append(">").toString();
        }
        Class stored = type.isInterface() && resolver != null ? resolver.getImplementationClass(type) : type;
        // Object is never referenced, because isEvent refuses every class whose name starts with
        // "java".
        if (stored != Object.class) {
            referenced.add(stored);
        }
        return normalizeName(stored.getName());
    }

    /**
     * The values of the object's id key fields.
     *
     * @param validate when true a null key value is refused
     */
    public static Object[] getIdValues(Object object, ClassInfo classInfo, boolean validate) {
        Object[] values = new Object[classInfo.idKeys.length];
        try {
            for (int i = 0; i < values.length; i++) {
                values[i] = classInfo.idKeys[i].field.get(object);
                // A value is checked right after it is read, so the first null key stops the loop.
                if (validate && values[i] == null) {
                    throw new XEPException("Id key field " + classInfo.idKeys[i].field.getName() + " is null.");
                }
            }
        } catch (IllegalAccessException ex) {
            throw new XEPException(ex);
        }
        return values;
    }

    /**
     * Refuses a class that can't be stored: an interface, array, datatype, collection or platform
     * class, a class without a no-argument constructor, or one with a field of such a class.
     *
     * @param checking the classes being checked further up, whose references end the check
     */
    public static void isEvent(Class clazz, ArrayDeque<Class> checking) {
        // A class already on the stack is being checked further up. Returning here ends cycles.
        if (checking.contains(clazz)) {
            return;
        }
        FieldInfo type = new FieldInfo(null, true);
        type.clazz = clazz;
        // The "java" prefix also covers javax packages.
        if (!type.isTypeObject() || clazz.isInterface() || clazz.isPrimitive() || clazz.getName().startsWith("java")) {
            throw new XEPException("Not an eligible class: " + clazz.getName());
        }
        try {
            // Abstract classes are never instantiated, so they need no constructor.
            // getDeclaredConstructor also finds a private one.
            if (!Modifier.isAbstract(clazz.getModifiers())) {
                clazz.getDeclaredConstructor();
            }
        } catch (NoSuchMethodException ex) {
            throw new XEPException("Not an eligible class, it has no constructor without arguments: " + clazz.getName());
        }
        // Push and pop limit the stack to the current path. A class reached by two paths is
        // checked twice.
        checking.push(clazz);
        for (FieldInfo f : FieldInfo.getFieldInfo(null, clazz, true)) {
            checkType(f.clazz, f.types, checking);
        }
        checking.pop();
    }

    private static void checkType(Class type, FieldInfo[] typeArguments, ArrayDeque<Class> checking) {
        if (type.isArray()) {
            checkType(type.getComponentType(), null, checking);
        } else if (typeArguments != null) {
            for (FieldInfo argument : typeArguments) {
                // Object arguments, from raw types or type variables, are skipped.
                if (argument.clazz != Object.class) {
                    checkType(argument.clazz, argument.types, checking);
                }
            }
        } else if (!isDatatype(type) && !type.isInterface()) {
            isEvent(type, checking);
        }
    }
}

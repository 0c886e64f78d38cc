/*
 * Part of the Firestore stand-in (see FirebaseFirestore in this folder): converts the app's objects
 * to the plain values documents hold (String, Long, Double, Boolean, List, Map, null) and back.
 * An object is stored as a map of its public fields (not static or transient), an enum by its name.
 */
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class Values {

    // What get() gives for a field that is not there (unlike a field holding null).
    static final Object MISSING = new Object();

    private Values() {
    }

    static Object toPlain(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(toPlain(item));
            }
            return list;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Any key becomes its string here, so key 7 is stored as "7"; Firestore's mapper
                // rejects maps whose keys are not strings.
                map.put(String.valueOf(entry.getKey()), toPlain(entry.getValue()));
            }
            return map;
        }
        // An array or a Character falls through to here and becomes a map of its public fields;
        // Firestore's mapper rejects both.
        try {
            for (Field field : fields(value.getClass())) {
                map.put(field.getName(), toPlain(field.get(value)));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        return map;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object fromPlain(Object value, Type type) {
        Class<?> raw = rawClass(type);
        if (value == null || raw == Object.class) {
            return value;
        }
        if (raw == int.class || raw == Integer.class) {
            // intValue() wraps out-of-range numbers, so 3000000000 becomes -1294967296;
            // Firestore's mapper throws for a number outside the 32-bit range.
            return ((Number) value).intValue();
        }
        if (raw == long.class || raw == Long.class) {
            return ((Number) value).longValue();
        }
        if (raw == double.class || raw == Double.class) {
            return ((Number) value).doubleValue();
        }
        if (raw == float.class || raw == Float.class) {
            return ((Number) value).floatValue();
        }
        if (raw == boolean.class || raw == Boolean.class || raw == String.class) {
            return value;
        }
        if (raw.isEnum()) {
            return Enum.valueOf((Class) raw, (String) value);
        }
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
        if (Collection.class.isAssignableFrom(raw)) {
            Collection<Object> collection = raw.isAssignableFrom(ArrayList.class) ? new ArrayList<>() : (Collection<Object>) newInstance(raw);
            for (Object item : (List<?>) value) {
                collection.add(fromPlain(item, args == null ? Object.class : args[0]));
            }
            return collection;
        }
        if (Map.class.isAssignableFrom(raw)) {
            Map<String, Object> map = raw.isAssignableFrom(LinkedHashMap.class) ? new LinkedHashMap<>() : (Map<String, Object>) newInstance(raw);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put((String) entry.getKey(), fromPlain(entry.getValue(), args == null ? Object.class : args[1]));
            }
            return map;
        }
        Map<?, ?> map = (Map<?, ?>) value;
        Object object = newInstance(raw);
        try {
            for (Field field : fields(raw)) {
                if (map.containsKey(field.getName())) {
                    Object fieldValue = fromPlain(map.get(field.getName()), field.getGenericType());
                    if (fieldValue != null || !field.getType().isPrimitive()) {
                        field.set(object, fieldValue);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) type).getRawType());
        }
        if (type instanceof WildcardType) {
            return rawClass(((WildcardType) type).getUpperBounds()[0]);
        }
        return Object.class;
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getFields()) {
            if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static Object newInstance(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName() + " needs a no-argument constructor", e);
        }
    }

    // A dotted path reaches into nested maps.
    static Object get(Map<String, Object> data, String path) {
        Object current = data;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map) || !((Map<?, ?>) current).containsKey(part)) {
                return MISSING;
            }
            current = ((Map<?, ?>) current).get(part);
        }
        return current;
    }

    // Sets a dotted path, making (or replacing with) maps on the way.
    @SuppressWarnings("unchecked")
    static void put(Map<String, Object> data, String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> current = data;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = current.get(parts[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                current.put(parts[i], next);
            }
            current = (Map<String, Object>) next;
        }
        current.put(parts[parts.length - 1], value);
    }

    // Firestore's order of types: null, booleans, numbers (Long and Double together), strings,
    // lists, maps.
    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        if (value instanceof String) {
            return 3;
        }
        return value instanceof List ? 4 : 5;
    }

    // Lists and maps of the same kind compare as equal here; the app orders by none.
    static int compare(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return Integer.compare(rankA, rankB);
        }
        if (a instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        if (a instanceof Long && b instanceof Long) {
            return Long.compare((Long) a, (Long) b);
        }
        if (a instanceof Number) {
            // Double.compare puts NaN after every other number; Firestore orders NaN before all
            // other numbers.
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            // compareTo orders by UTF-16 units; Firestore orders strings by their UTF-8 bytes, so
            // a character beyond U+FFFF sorts before one from U+E000 here but after it in
            // Firestore.
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    static boolean same(Object a, Object b) {
        return rank(a) <= 3 ? compare(a, b) == 0 : Objects.equals(a, b);
    }
}

/*
 * Reflection helpers that look up classes and public methods by name and return null instead of
 * throwing when a lookup fails. getMethodByClassName loads a class by name and passes it to
 * getMethodSafe, which tries an exact getMethod lookup first and falls back to findMethodFuzzy.
 * The fuzzy search relies on isSubclassOf to accept declared parameter types that are supertypes
 * of the requested ones.
 */
package call.free.international.phone.callfree.tools;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayDeque;

public abstract class ReflectUtils {
    private static final String TAG = "b";

    /**
     * Returns true only when parent is a proper superclass or superinterface of clazz at any
     * depth; equal classes or a null argument give false. Example: (Number, Integer) matches
     * Integer's direct superclass on the first step, while (Comparable, Integer) matches among
     * Integer's interfaces after Number has been queued.
     */
    public static boolean isSubclassOf(Class parent, Class clazz) {
        if (parent != null && clazz != null && !parent.equals(clazz)) {
            boolean isSub = false;
            ArrayDeque<Class<?>> queue = new ArrayDeque<>();
            queue.offer(clazz);

            // breadth-first walk over superclasses and interfaces
            while (queue.size() > 0) {
                Class<?> check = (Class) queue.poll();
                Class<?> superClazz = check.getSuperclass();
                if (superClazz != null) {
                    if (superClazz.equals(parent)) {
                        isSub = true;
                        break;
                    }

                    // Interfaces have a null superclass, so their parents are reached only through
                    // getInterfaces; one reachable along several paths may be queued more than
                    // once, but the walk still ends because the hierarchy is finite.
                    queue.offer(superClazz);
                }

                Class<?>[] interfaces = check.getInterfaces();
                if (interfaces != null) {
                    for (Class<?> aClass : interfaces) {
                        if (aClass.equals(parent)) {
                            isSub = true;
                            break;
                        }

                        queue.offer(aClass);
                    }
                }

                // The break in the loop above leaves only the for loop; this one ends the whole
                // walk.
                if (isSub) {
                    break;
                }
            }

            queue.clear();
            return isSub;
        } else {
            return false;
        }
    }

    /**
     * Returns null, after printing the stack trace, when no class of that name can be found.
     */
    public static Class loadClassByName(String name) {
        Class clazz = null;

        try {
            clazz = Class.forName(name);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return clazz;
    }

    /**
     * Searches public methods, inherited ones included; a null class or name gives null. A failed
     * exact match is logged under TAG and retried with findMethodFuzzy, so the method returned may
     * differ in name and parameter types from the request.
     */
    public static Method getMethodSafe(Class clazz, String methodName, Class... parameterTypes) {
        Method method = null;
        if (clazz != null && methodName != null) {
            try {
                method = clazz.getMethod(methodName, parameterTypes);
            } catch (NoSuchMethodException e) {
                Log.w(TAG, "NoSuchMethodException className: " + clazz.getSimpleName() + " methodName: " + methodName);
                e.printStackTrace();
            }

            if (method == null) {
                method = findMethodFuzzy(clazz, methodName, parameterTypes);
            }
        }

        return method;
    }

    public static Method getMethodByClassName(String clazzName, String methodName, Class... parameterTypes) {
        return getMethodSafe(loadClassByName(clazzName), methodName, parameterTypes);
    }

    public static Method findMethodFuzzy(Class clazz, String methodName, Class... parameterTypes) {
        if (clazz != null && methodName != null) {
            // Methods are tried in getMethods order, which is unspecified, and the first
            // acceptable one wins: a case-insensitive search for "INDEX" with (int) on String
            // could return indexOf or lastIndexOf.
            for (Method m : clazz.getMethods()) {
                if (m.getName().toLowerCase().contains(methodName.toLowerCase())) {
                    int haveMatched;
                    // When the counts differ, only a null parameterTypes paired with a
                    // zero-parameter method is accepted; an empty array instead reaches the loop
                    // below, which also accepts only zero-parameter methods.
                    if (m.getParameterTypes() == null || parameterTypes == null || m.getParameterTypes().length != parameterTypes.length) {
                        if (parameterTypes != null || m.getParameterTypes() != null && m.getParameterTypes().length != 0) {
                            continue;
                        }

                        return m;
                    }

                    // A pair counts when the declared type equals or is a supertype of the
                    // wanted one at the same position: wanting (Integer) matches a declared
                    // (Number) or (Integer).
                    haveMatched = 0;
                    Class[] declaredTypes = m.getParameterTypes();
                    for (int i = 0; i < parameterTypes.length; ++i) {
                        if (declaredTypes[i].equals(parameterTypes[i]) || isSubclassOf(declaredTypes[i], parameterTypes[i])) {
                            ++haveMatched;
                        }
                    }

                    if (haveMatched != parameterTypes.length) {
                        continue;
                    }

                    return m;
                }
            }

            return null;
        } else {
            return null;
        }
    }
}

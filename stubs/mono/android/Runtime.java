// Stand-in for the other runtime's bridge (mono.android): it records registrations and binds nothing.
package mono.android;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Runtime {

    private static final Map<Class<?>, String> registered = Collections.synchronizedMap(new LinkedHashMap<>());

    private Runtime() {
    }

    /** Records the managed type name of a Java peer class; its native methods stay unbound. */
    public static void register(String managedType, Class<?> javaClass, String methods) {
        registered.put(javaClass, managedType);
    }

    public static Map<Class<?>, String> getRegistered() {
        return registered;
    }
}

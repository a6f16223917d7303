// Stand-in for the other runtime's bridge (mono.android): it records activations and creates no managed peer.
package mono.android;

import java.util.Collections;
import java.util.ArrayList;
import java.util.List;

public final class TypeManager {

    private static final List<String> activated = Collections.synchronizedList(new ArrayList<>());

    private TypeManager() {
    }

    public static void Activate(String managedType, String signature, Object instance, Object[] args) {
        activated.add(managedType);
    }
}

// Stand-in for the router's app-side library: it keeps what the plugin registers.
package xyz.drameto.pigeon.runtime;

import java.util.*;

public class SchemeManager {
    Map<String, Object> dispatchers = new HashMap<>();
    List<Object> interceptors = new ArrayList<>();

    public void addDispatcher(String path, Object dispatcher) {
        dispatchers.put(path, dispatcher);
    }

    public void addInterceptor(int index, Object interceptor) {
        interceptors.add(index < 0 ? interceptors.size() : index, interceptor);
    }

    public String toString() {
        return "" + dispatchers + interceptors;
    }
}

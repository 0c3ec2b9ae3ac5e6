package emds.epi.impl.context;

import java.util.HashMap;
import java.util.Map;

/**
 * The named objects of the current thread's processing, such as the generic message header of
 * a stream. Each thread has its own context.
 */
public class RuntimeContext {
    private static final ThreadLocal<RuntimeContext> CONTEXT = new ThreadLocal<RuntimeContext>() {
        @Override
        protected RuntimeContext initialValue() {
            return new RuntimeContext();
        }
    };

    private Map<String, Object> contextObjects = new HashMap<String, Object>();

    /**
     * @return the context of the current thread
     */
    public static RuntimeContext obtainContext() {
        return CONTEXT.get();
    }

    /**
     * Binds an object under a name, replacing any bound before.
     * @param name the name
     * @param contextObject the object
     */
    public void addContextObject(String name, Object contextObject) {
        contextObjects.put(name, contextObject);
    }

    /**
     * @param name the name
     * @return true if an object is bound under the name
     */
    public boolean containsContextObject(String name) {
        return contextObjects.containsKey(name);
    }

    /**
     * @param name the name
     * @param type the expected class of the object
     * @return the object bound under the name, or null
     * @throws ClassCastException if the object is not of the type
     */
    public Object getContextObject(String name, Class<?> type) {
        return type.cast(contextObjects.get(name));
    }
}

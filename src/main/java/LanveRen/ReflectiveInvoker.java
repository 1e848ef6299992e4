package LanveRen;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls public methods of an object that are known only by name: each is bound to a numbered slot
 * first, then invoked by slot.
 */
public class ReflectiveInvoker {
    private final Object target;
    private final Method[] methods;

    public ReflectiveInvoker(Object target, int slots) {
        this.target = target;
        this.methods = new Method[slots];
    }

    /** Throws NoSuchMethodException when the target has no such public method. */
    public void bind(int slot, String name, Class<?>[] parameterTypes) throws NoSuchMethodException {
        methods[slot] = target.getClass().getMethod(name, parameterTypes);
    }

    /** An exception thrown by the method itself is passed on unwrapped. */
    public Object invoke(int slot, Object[] args) throws Exception {
        try {
            return methods[slot].invoke(target, args);
        } catch (InvocationTargetException x) {
            throw StringUtils.toError(x);
        }
    }
}

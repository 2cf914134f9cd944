package nc.bs.framework.aop;

import nc.bs.framework.exception.ComponentException;

/**
 * Wraps a target in an instance of the wrapper class, made with its public one-argument
 * constructor.
 */
public class WrapWeaver {
    private String wrapper;

    public void setWrapper(String className) {
        this.wrapper = className;
    }

    /**
     * The first public constructor whose single parameter type accepts target is used; when
     * several match, the choice follows the unspecified order of getConstructors.
     */
    public Object weave(Object target) {
        try {
            for (java.lang.reflect.Constructor<?> c : Class.forName(wrapper).getConstructors()) {
                if (c.getParameterTypes().length == 1 && c.getParameterTypes()[0].isInstance(target))
                    return c.newInstance(target);
            }
        } catch (Exception e) {
            // Any reflection failure is rethrown with its cause, including an unknown class, a
            // null name or a throwing constructor.
            throw new ComponentException("cannot wrap with " + wrapper, e);
        }
        throw new ComponentException("no public one-argument constructor in " + wrapper);
    }
}

package nc.bs.framework.component;

import nc.bs.framework.core.ComponentContext;

/**
 * A component that the container hands its context.
 */
public interface ContextAwareComponent {
    /**
     * The container calls this to hand over the component's context.
     */
    void setComponentContext(ComponentContext context);
}

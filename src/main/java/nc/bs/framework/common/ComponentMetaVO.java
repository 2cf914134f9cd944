/*
 * A serializable bean that clients use to call a component. Its getters return the stored arrays
 * themselves, and any field may be null until it is set.
 */
package nc.bs.framework.common;

import java.io.Serializable;

/**
 * What a client needs to call a component: its name, interfaces, aliases and module.
 */
public class ComponentMetaVO implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as the class stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String[] interfaces;
    private String[] alias;
    private String module;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(String[] interfaces) {
        this.interfaces = interfaces;
    }

    public String[] getAlias() {
        return alias;
    }

    public void setAlias(String[] alias) {
        this.alias = alias;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }
}

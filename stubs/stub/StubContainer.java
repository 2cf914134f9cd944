/*
 * Stand-in: the component container of the stand-in middleware server of stubs/ (see the
 * README). It holds the components that stub.Server registers.
 */
package stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import nc.bs.framework.common.ComponentMetaVO;
import nc.bs.framework.common.NCLocator;
import nc.bs.framework.component.ContextAwareComponent;
import nc.bs.framework.core.ComponentContext;
import nc.bs.framework.core.ComponentMeta;
import nc.bs.framework.core.Container;
import nc.bs.framework.exception.ComponentNotFoundException;

/**
 * Registers each component in NCLocator under its interface names and aliases; a component is
 * named by its first interface. It also serves IMetaVersionService.
 */
public class StubContainer implements Container, ComponentContext, IMetaVersionService {

    private final String name;

    /** every interface name and alias -> the meta of its component */
    private final Map<String, ComponentMetaVO> metas = new TreeMap<String, ComponentMetaVO>();

    private final Map<String, Class[]> interfaces = new TreeMap<String, Class[]>();

    public StubContainer(String name) {
        this.name = name;
    }

    public synchronized void register(Object component, Class[] apis, String... aliases) {
        ComponentMetaVO meta = new ComponentMetaVO();
        List<String> names = new ArrayList<String>();
        for (Class api : apis)
            names.add(api.getName());
        meta.setName(names.get(0));
        meta.setInterfaces(names.toArray(new String[0]));
        meta.setAlias(aliases.length == 0 ? null : aliases);
        meta.setModule(name);
        for (String alias : aliases)
            names.add(alias);
        for (String n : names) {
            NCLocator.getInstance().register(n, component);
            metas.put(n, meta);
            interfaces.put(n, apis);
        }
        if (component instanceof ContextAwareComponent)
            ((ContextAwareComponent) component).setComponentContext(this);
    }

    /** The meta of a registered name, for RemoteMetaContext.lookup. */
    public synchronized ComponentMetaVO lookupMeta(String n) {
        ComponentMetaVO meta = metas.get(n);
        if (meta == null)
            throw new ComponentNotFoundException("No component with name: " + n + " found at server");
        return meta;
    }

    public String getName() {
        return name;
    }

    public synchronized ComponentMeta getMeta(String n) {
        final Class[] apis = interfaces.get(n);
        return apis == null ? null : new ComponentMeta() {
            public Class[] getInterfaces() {
                return apis;
            }
        };
    }

    public Container getContainer() {
        return this;
    }

    public synchronized String getVersion() {
        return Integer.toHexString(metas.keySet().toString().hashCode());
    }
}

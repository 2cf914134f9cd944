package nc.bs.framework.comn.cli;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import nc.bs.framework.common.InvocationInfo;
import nc.bs.framework.comn.Result;

/**
 * A proxy over the service's interfaces: each call goes to the dispatcher as an InvocationInfo,
 * and returns the Result's value or throws its exception.
 */
public class ServiceProxyFactoryImpl implements ServiceProxyFactory {

	public Object create(Class[] apis, final String url, final ClientCommunicator cc, final String module,
			final String name) {
		// apis must not be empty, and the first interface's class loader must see every interface
		// in it.
		return Proxy.newProxyInstance(apis[0].getClassLoader(), apis, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				// args is null for a method without parameters.
				InvocationInfo ii = new InvocationInfo(module, name, method.getName(), method.getParameterTypes(), args);
				Result res = (Result) cc.request(ii, url);
				if (res.appexception != null)
					throw res.appexception;
				return res.result;
			}
		});
	}
}

/*
 * Lazily created singleton that loads classes by name and caches each loaded class as a
 * ClassObject in SingletonRegistry under className + ".class", so repeat lookups skip
 * Class.forName; method lookups go through that cached object.
 */
package wsa.services;

import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import util.SingletonRegistry;

public class ServiceManager
{
	private static ServiceManager mgr;
	private static Log log = LogFactory.getLog(ServiceManager.class);
	private final static Class<?>[] EMPTY_ARGLIST = {};

	private ServiceManager()
	{
	}

	public static ServiceManager getInstance()
	{
		if (mgr == null)
		{
			mgr = new ServiceManager();
		}
		return mgr;
	}

	public ClassObject getClassObject(String className)
			throws ClassNotFoundException
	{
		SingletonRegistry registry = SingletonRegistry.getInstance();
		String classId = className + ".class";
		Object obj = registry.getSingleton(classId);
		ClassObject co = null;
		if (obj == null)
		{
			try
			{
				co = new ClassObject(Class.forName(className));
			}
			catch (ClassNotFoundException e)
			{
				log.error(className, e);
				// The original exception is logged and a new one is thrown with a short message.
				throw new ClassNotFoundException(className + " not found");
			}
			registry.addSingleton(classId, co);
		}
		else
		{
			co = (ClassObject) obj;
		}
		return co;
	}

	public Method getMethod(String className, String methodName,
			Class<?>[] paramTypes) throws ClassNotFoundException,
			NoSuchMethodException
	{
		return this.getClassObject(className).getMethod(methodName, paramTypes);
	}

	public Method getMethod(String className, String methodName)
			throws ClassNotFoundException, NoSuchMethodException
	{
		// Looks up the method with no parameter types.
		return this.getClassObject(className).getMethod(methodName,
				EMPTY_ARGLIST);
	}
}

/*
 * Stand-in for the matrix.db host server's MatrixClassLoader, which can't be had here. Its
 * invokeObject and newInstance have the descriptors that MatrixClassLoaderAdapter renames.
 */
package matrix.db;

import java.lang.reflect.InvocationTargetException;

public class MatrixClassLoader
{
	private static final Class[] JPO_ARGS = new Class[] { Context.class, String[].class };

	/**
	 * Calls the instance's public method of that name taking (Context, String[]).
	 */
	static Object invokeObject(Object instance, String methodName, Context context, Object params)
		throws Throwable
	{
		try
		{
			return instance.getClass().getMethod(methodName, JPO_ARGS)
				.invoke(instance, new Object[] { context, params });
		}
		catch (InvocationTargetException e)
		{
			throw e.getTargetException();
		}
	}

	/**
	 * Loads the JPO class and calls its (Context, String[]) constructor.
	 */
	static Object newInstance(String className, Context context, Object params, int partition)
		throws Throwable
	{
		try
		{
			return Class.forName(className).getConstructor(JPO_ARGS)
				.newInstance(new Object[] { context, params });
		}
		catch (InvocationTargetException e)
		{
			throw e.getTargetException();
		}
	}
}

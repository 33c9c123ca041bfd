/*
 * Stand-in for the matrix.db host server's part in a JPO call, which can't be had here: it creates
 * a JPO through MatrixClassLoader.newInstance and calls a method on it through invokeObject.
 */
package matrix.db;

import java.util.HashMap;

public class Host
{
	/**
	 * Calls the JPO's method for the user and session; each "key=value" argument goes into a
	 * HashMap, which is handed to the JPO packed.
	 */
	public static Object call(String user, String sessionId, String className, String methodName, String[] args)
		throws Throwable
	{
		Context context = new Context(user, sessionId);
		HashMap map = new HashMap();
		for (int i = 0; i < args.length; i++)
		{
			int idx = args[i].indexOf('=');
			map.put(args[i].substring(0, idx), args[i].substring(idx + 1));
		}
		String[] packed = JPO.packArgs(map);
		Object jpo = MatrixClassLoader.newInstance(className, context, packed, 0);
		return MatrixClassLoader.invokeObject(jpo, methodName, context, packed);
	}

	/**
	 * Ends the JVM, since the request dumper's timer thread never ends.
	 */
	public static void main(String[] args)
	{
		if (args.length < 4)
		{
			System.out.println("usage: Host user sessionId JPOClass method [key=value...]");
			System.exit(1);
		}
		String[] jpoArgs = new String[args.length - 4];
		System.arraycopy(args, 4, jpoArgs, 0, jpoArgs.length);
		int status = 0;
		try
		{
			System.out.println(call(args[0], args[1], args[2], args[3], jpoArgs));
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			status = 1;
		}
		System.exit(status);
	}
}

/*
 * Sample JPO for the matrix.db host stand-in: greets the name it is given.
 */
import java.util.Map;

import matrix.db.Context;
import matrix.db.JPO;

public class Hello_mxJPO
{
	public Hello_mxJPO(Context context, String[] args)
	{
	}

	public Object hello(Context context, String[] args)
		throws Exception
	{
		Map map = (Map)JPO.unpackArgs(args);
		if (map.get("name") == null)
		{
			throw new Exception("No name given");
		}
		return "Hello " + map.get("name") + ", from " + context.getUser();
	}
}

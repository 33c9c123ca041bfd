/*
 * Stand-in for the matrix.db host server's JPO helper, which can't be had here: packs a
 * serializable object into a two-element String[] (its class name and its serialized form in hex)
 * and unpacks it again.
 */
package matrix.db;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class JPO
{
	public static String[] packArgs(Object args)
		throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(args);
		out.close();
		StringBuffer hex = new StringBuffer();
		byte[] data = bytes.toByteArray();
		for (int i = 0; i < data.length; i++)
		{
			hex.append(Integer.toHexString((data[i] & 0xff) | 0x100).substring(1));
		}
		return new String[] { args.getClass().getName(), hex.toString() };
	}

	public static Object unpackArgs(String[] args)
		throws Exception
	{
		String hex = args[1];
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
		{
			data[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		Object result = new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
		if (!result.getClass().getName().equals(args[0]))
		{
			throw new IOException("Not packed as " + args[0]);
		}
		return result;
	}
}

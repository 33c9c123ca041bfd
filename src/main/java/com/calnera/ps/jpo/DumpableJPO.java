/*
 * Captures one JPO call as a Dumpable record: the constructor reads the user and session from the
 * Context, trims the class name and turns the parameters into a short string, and the getters and
 * dump expose those values to the request dumper. Two static maps shared by all instances give
 * each session a running request counter and give each part of a session id a small stable number,
 * so ids read like "0:1.2" instead of raw session strings.
 */
package com.calnera.ps.jpo;

import com.calnera.ps.extlog.util.LoggerCrypter;
import com.calnera.ps.tomcat.Dumpable;

import java.util.HashMap;

import matrix.db.Context;
import matrix.db.JPO;

/**
 * Class which represents a JPO request.
 */
public class DumpableJPO implements Dumpable
{
	/**
	 * Shared by all threads; getNextSessionRequestId and findSessionNumber are synchronized.
	 */
	protected static HashMap sessionIdNextRequestIds = new HashMap();
	/**
	 * Maps each session id part to the number it was first given; entries are never removed, so a
	 * number stays stable for the life of the class.
	 */
	protected static HashMap sessionIds = new HashMap();

	protected String user = "?";
	protected String sessionId = "?";
	protected String sessionName = "?";
	protected int sessionRequestId = 0;
	protected String clazz;
	protected String method;
	protected String parameters = "";
	protected long startTime = 0;

	/**
	 * Creates a new DumpableJPO instance from the given invoke parameters
	 *
	 */
	public DumpableJPO(Context context, String className, String methodName, Object params)
	{
		user = context.getUser();
		sessionId = context.getSession().getSessionId();
		// The first request seen for a session gets 0, the next 1, and so on.
		sessionRequestId = getNextSessionRequestId(sessionId);
		sessionName = findSessionName(sessionId);
		
		clazz = className;
		// Keeps the name up to and including the six-character "_mxJPO" marker, e.g.
		// "emxPart_mxJPO3f2a" becomes "emxPart_mxJPO"; names without the marker stay whole.
		int idx = clazz.lastIndexOf("_mxJPO");
		if (idx > -1)
		{
			clazz = clazz.substring(0, idx+6);
		}
		method = methodName;
		
		// Describe the params; a String[] of length 2 may hold packed JPO args
		if (params != null)
		{
			if (params instanceof String[])
			{
				String[] ps = (String[])params;
				if (ps.length > 0)
				{
					// Null marks the description as not yet built, so the plain listing below runs
					// when unpacking is skipped or fails.
					parameters = null;
					if (ps.length == 2)
					{
						// Try to unpack them as packed JPO args
						try
						{
							// Any failure to unpack is swallowed and leaves parameters null.
							Object obj = JPO.unpackArgs(ps);
							parameters = "" + obj;
						}
						catch (Exception ex)
						{
						}
					}
					if (parameters == null)
					{
						StringBuffer s = new StringBuffer();
						s.append("[");
						for (int i=0; i<ps.length; i++)
						{
							if (i>0)
							{
								s.append(",");
							}
							// Values under 64 chars appear whole; longer ones show only their
							// first 6 chars plus "...", so a 200-char value prints as nine chars.
							if (ps[i].length() < 64)
							{
								s.append(ps[i]);
							}
							else
							{
								// Long
								s.append(ps[i].substring(0, 6));
								s.append("...");
							}
						}
						s.append("]");
						parameters = s.toString();
					}
				}
				else
				{
					parameters = "[]";
				}
			}
			else
			{
				parameters = params.toString();
				// An object whose toString is empty is shown by its class name in parentheses
				// instead.
				if ("".equals(parameters))
				{
					// Show object class
					parameters = "(" + params.getClass().getName() + ")";
				}
			}
		}
		else
		{
			parameters = "(null)";
		}
	}

	public String getType()
	{
		return "jpo";
	}

	public String getName()
	{
		return clazz + "." + method;
	}

	public String getId()
	{
		// E.g. session name "0:1" and request 2 give "0:1.2".
		return sessionName + "." + sessionRequestId;
	}
	public String getSessionId()
	{
		// Returns only the part before the first colon; ids without a colon come back whole.
		int idx = sessionId.indexOf(':');
		return idx > -1 ? sessionId.substring(0, idx) : sessionId;
	}
	public String getUser()
	{
		return user;
	}
	public String getParameters()
	{
		return parameters;
	}

	public void setStartTime(long ms)
	{
		startTime = ms;
	}
	public long getStartTime()
	{
		return startTime;
	}

	public void dump(LoggerCrypter logger)
	{
		logger.debug("Logging JPO request " + getId());
		logger.debug(".name = " + getName());
		logger.debug(".session = " + sessionId);
		logger.debug(".parameters = " + parameters);
	}

	/**
	 * Synchronized because the map is static and shared by constructors on any thread; returns 0
	 * the first time a session is seen, then one more on each call.
	 */
	protected synchronized static int getNextSessionRequestId(String sessid)
	{
		int result = 0;
		Integer i = (Integer)sessionIdNextRequestIds.get(sessid);
		if (i != null)
		{
			result = i.intValue() + 1;
		}
		sessionIdNextRequestIds.put(sessid, new Integer(result));
		return result;
	}
	protected static String findSessionName(String sessid)
	{
		String id1 = sessid;
		String id2 = "-";
		// Splits "a:b" at the first colon and numbers each half; an id with no colon pairs its
		// number with that of "-", e.g. new ids "A:B" then "A:C" give "0:1" and "0:2".
		int idx = sessid.indexOf(':');
		if (idx > -1)
		{
			id1 = sessid.substring(0, idx);
			id2 = sessid.substring(idx + 1);
		}
		return findSessionNumber(id1) + ":"
			+ findSessionNumber(id2);
	}
	protected synchronized static int findSessionNumber(String id)
	{
		Integer i = (Integer)sessionIds.get(id);
		if (i != null)
		{
			return i.intValue();
		}
		// A new id gets the current map size, so numbers run 0, 1, 2 in first-seen order with no
		// gaps.
		int result = sessionIds.size();
		sessionIds.put(id, new Integer(result));
		return result;
	}
}

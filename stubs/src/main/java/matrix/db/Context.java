/*
 * Stand-in for the matrix.db host server's Context, which can't be had here: only what the
 * project's code and the stand-in host call.
 */
package matrix.db;

/**
 * The user and the session that a JPO is called for.
 */
public class Context
{
	protected String user;
	protected Session session;

	public Context(String user, String sessionId)
	{
		this.user = user;
		this.session = new Session(sessionId);
	}

	public String getUser()
	{
		return user;
	}

	public Session getSession()
	{
		return session;
	}

	/**
	 * The session of a context.
	 */
	public static class Session
	{
		protected String sessionId;

		public Session(String sessionId)
		{
			this.sessionId = sessionId;
		}

		public String getSessionId()
		{
			return sessionId;
		}
	}
}

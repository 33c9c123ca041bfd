/*
 * Wraps a servlet request and response for the dumper. All recorded state lives in request
 * attributes whose names start with this class's name, so any wrapper of the same request reads
 * what another wrote. The first wrapper gives the request an id made of the server name and a
 * counter, and later wrappers keep it. Start time and start memory are written together by
 * setStartTime and read back as 0 when never set.
 */
package com.calnera.ps.tomcat;

import com.calnera.ps.extlog.util.LoggerCrypter;
import com.calnera.ps.extlog.util.Util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A servlet request. preService and postService each wrap the same request in a DumpableRequest of
 * their own, so what one records is kept on the request as attributes, and two DumpableRequests of
 * the same request are equal.
 */
public class DumpableRequest implements Dumpable {

    /** This server's host name */
    public static final String SERVERID;
    static {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            host = "?";
        }
        SERVERID = host;
    }

    protected static final String ID = DumpableRequest.class.getName() + ".id";
    protected static final String START_TIME = DumpableRequest.class.getName() + ".startTime";
    protected static final String START_MEMORY = DumpableRequest.class.getName() + ".startMemory";
    protected static final String MARK = DumpableRequest.class.getName() + ".mark";

    /**
     * Shared by every instance in this class loader and changed only under the class lock in
     * nextRequestNumber, so concurrent requests get distinct numbers. As an int, it wraps to a
     * negative value after Integer.MAX_VALUE.
     */
    private static int requestNumber = 0;

    protected ServletRequest request;
    protected ServletResponse response;

    public DumpableRequest(ServletRequest request, ServletResponse response) {
        this.request = request;
        this.response = response;
        // Only the first wrapper of a request assigns an id, so the ids seen in preService and
        // postService match. The first request served gets number 1.
        if (request.getAttribute(ID) == null) {
            request.setAttribute(ID, SERVERID + "." + nextRequestNumber());
        }
    }

    private synchronized static int nextRequestNumber() {
        return ++requestNumber;
    }

    public String getType() {
        return "http";
    }

    public String getName() {
        return ExtensiveRequestDumper.getRequestName(request);
    }

    public String getId() {
        return (String) request.getAttribute(ID);
    }

    protected HttpSession getSession() {
        if (request instanceof HttpServletRequest) {
            // getSession(false) never creates a session. Without one, or for a non-HTTP request,
            // the result is null and getSessionId is null as well.
            return ((HttpServletRequest) request).getSession(false);
        }
        return null;
    }

    public String getSessionId() {
        HttpSession session = getSession();
        return session == null ? null : session.getId();
    }

    /**
     * The session attribute that the filter's sessionAttribute names, else the remote user, else "?".
     */
    public String getUser() {
        // Without a filter instance or a configured attribute, the session is not consulted. A set
        // session attribute wins over the remote user, and its toString is used.
        ExtensiveRequestDumperFilter filter = ExtensiveRequestDumperFilter.getInstance();
        String attribute = filter == null ? null : filter.getSessionAttribute();
        HttpSession session = getSession();
        if (attribute != null && session != null) {
            Object user = session.getAttribute(attribute);
            if (user != null) {
                return user.toString();
            }
        }
        String user = null;
        if (request instanceof HttpServletRequest) {
            user = ((HttpServletRequest) request).getRemoteUser();
        }
        return user == null ? "?" : user;
    }

    /**
     * The query string only: reading a POST's parameters would consume its body.
     */
    public String getParameters() {
        String query = null;
        if (request instanceof HttpServletRequest) {
            query = ((HttpServletRequest) request).getQueryString();
        }
        return query == null ? "" : query;
    }

    public void setStartTime(long ms) {
        request.setAttribute(START_TIME, new Long(ms));
        request.setAttribute(START_MEMORY, new Long(Util.memory()));
    }

    public long getStartTime() {
        Long ms = (Long) request.getAttribute(START_TIME);
        return ms == null ? 0 : ms.longValue();
    }

    public long getStartMemory() {
        Long memory = (Long) request.getAttribute(START_MEMORY);
        return memory == null ? 0 : memory.longValue();
    }

    /**
     * The error that a JSP error page set on the request, else null.
     */
    public String getError() {
        // These are the standard servlet error attributes. When the exception attribute is set,
        // its message is returned even if that is null; the message attribute is consulted only
        // when no exception was stored.
        Throwable exception = (Throwable) request.getAttribute("javax.servlet.error.exception");
        if (exception != null) {
            return exception.getMessage();
        }
        Object message = request.getAttribute("javax.servlet.error.message");
        return message == null ? null : message.toString();
    }

    public boolean isMarked() {
        return request.getAttribute(MARK) != null;
    }

    /**
     * Static so that code holding only the raw request can flag it; every DumpableRequest of that
     * request then reports isMarked.
     */
    public static void mark(ServletRequest request) {
        request.setAttribute(MARK, Boolean.TRUE);
    }

    public void dump(LoggerCrypter logger) {
        logger.debug("Logging HTTP request " + getId());
        logger.debug(".name = " + getName());
        logger.debug(".session = " + getSessionId());
        logger.debug(".user = " + getUser());
        logger.debug(".parameters = " + getParameters());
        if (request instanceof HttpServletRequest) {
            HttpServletRequest hrequest = (HttpServletRequest) request;
            // getHeader returns only the first value of a repeated header, so one line is written
            // per header name.
            Enumeration names = hrequest.getHeaderNames();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                logger.debug(".header." + name + " = " + hrequest.getHeader(name));
            }
        }
    }

    public boolean equals(Object o) {
        // Equality and hash both come from the wrapped request alone, ignoring the response, so
        // two wrappers of one request act as the same map key.
        return o instanceof DumpableRequest && request.equals(((DumpableRequest) o).request);
    }

    public int hashCode() {
        return request.hashCode();
    }
}

/*
 * Servlet filter that surrounds each request with the inherited preService and postService,
 * passing any exception thrown down the chain to postService before rethrowing it. The implicit
 * constructor calls the no-argument superclass constructor, so each filter instance starts its own
 * timer thread. init copies the init parameters it recognizes into the settings and records the
 * first initialized instance for getInstance.
 */
package com.calnera.ps.tomcat;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public final class ExtensiveRequestDumperFilter extends ExtensiveRequestDumper implements Filter {

    private FilterConfig filterConfig = null;

    private static volatile ExtensiveRequestDumperFilter filter;

    public void destroy() {
        // Clearing the config makes later doFilter calls return at once.
        filterConfig = null;
    }

    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {

        // Before init or after destroy, the request is neither logged nor passed down the chain.
        if (filterConfig == null) {
            return;
        }

        Exception exc = null;
        preService(request, response);
        try {
            // finally runs postService on both success and failure; an Error is not caught, so exc
            // stays null and the request is logged as completed.
            chain.doFilter(request, response);
        } catch (ServletException | IOException | RuntimeException e) {
            exc = e;
            throw e;
        } finally {
            postService(request, response, exc);
        }
    }
    
    public void init(FilterConfig filterConfig) throws ServletException {

        this.filterConfig = filterConfig;

        // Each parameter is optional and an absent one keeps the default; a malformed number makes
        // init throw NumberFormatException.
        String value = filterConfig.getInitParameter("maxTimeOut");
        if (value != null) setMaxTimeOut(value);

        value = filterConfig.getInitParameter("timeOut");
        if (value != null) setTimeOut(value);

        value = filterConfig.getInitParameter("aliveInterval");
        if (value != null) setAliveInterval(value);

        value = filterConfig.getInitParameter("debugLevel");
        if (value != null) setDebug(value);

        value = filterConfig.getInitParameter("showWarnings");
        if (value != null) setShowWarnings(value);
        
        value = filterConfig.getInitParameter("concurrentInterval");
        if (value != null) setConcurrentInterval(value);
        
        value = filterConfig.getInitParameter("sessionAttribute");
        if (value != null) setSessionAttribute(value);
        
        value = filterConfig.getInitParameter("ignoreStaticContent");
        if (value != null) setIgnoreStaticContent(value);
        
        // The first instance to finish init is kept; later instances do not replace it, and
        // getInstance returns null until one has run init.
        if (filter == null) {
            synchronized (ExtensiveRequestDumperFilter.class) {
                if (filter == null) {
                    filter = this;
                }
            }
        }
    }

    public static ExtensiveRequestDumperFilter getInstance() {
        return filter;
    }
}

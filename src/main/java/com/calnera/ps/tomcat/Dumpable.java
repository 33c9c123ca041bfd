package com.calnera.ps.tomcat;

import com.calnera.ps.extlog.util.LoggerCrypter;

/**
 * A request that the ExtensiveRequestDumper tracks between preService and postService.
 */
public interface Dumpable {

    public String getType();

    public String getName();

    public String getId();

    public String getSessionId();

    public String getUser();

    public String getParameters();

    /**
     * Keeps the value so that getStartTime can give it back later for the same request.
     */
    public void setStartTime(long ms);

    public long getStartTime();

    /** Logs the details of the request */
    public void dump(LoggerCrypter logger);
}

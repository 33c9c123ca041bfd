/*
 * Tracks servlet requests between preService and postService in a shared pending set, logs one
 * tab-separated line per finished request with its duration and memory delta, and dumps requests
 * that failed, ran past timeOut or are marked. Each constructor starts a background thread running
 * run, which wakes every aliveInterval. On each pass it logs requests still pending past timeOut
 * as RUNNING, drops those older than maxTimeOut, reports distinct sessions once per
 * concurrentInterval and writes meta lines when Util.MSINDAY ms have passed. The pendingRequests
 * set is also the monitor guarding activeSessions and timeActiveSessions, and settings arrive as
 * strings that the setters parse.
 */
package com.calnera.ps.tomcat;

import com.calnera.ps.extlog.analysis.LogEntry;
import com.calnera.ps.extlog.util.LoggerCrypter;
import com.calnera.ps.extlog.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class ExtensiveRequestDumper implements Runnable {
    
    public static final String VERSION = "4.5.0.002";
    public static final String VERSION_LOG = "ExtensiveRequestDumper: version ";
    public static final String RUNAWAY_LOG = "Stopping logging of runaway request: ";
    public static final String PENDING_LOG = "Checking running requests in ";
    public static final String PENDING = "pending";

	protected LoggerCrypter logger;
	
	/**
	 * Dumpables between preService and postService; the monitor of this set also guards
	 * activeSessions and timeActiveSessions.
	 */
	protected final Set pendingRequests = new HashSet();

	/**
	 * Time run last reported and cleared activeSessions; starting at 0 makes the first run pass
	 * report at once.
	 */
	protected long timeActiveSessions = 0;
    protected final Set activeSessions = new HashSet();
	
    /**
     * Time of the last logMeta call; the named constructor never calls logMeta, so it stays 0 and
     * the first run pass writes the meta lines.
     */
    protected long lastmeta = 0;
	protected long constructed = System.currentTimeMillis();
	protected int requestCount = 0;
	/**
	 * Sum of pending counts over all run passes, divided by checkPendingRequests for the average
	 * pending figure.
	 */
	protected int cumuPendingRequests = 0;
	protected int checkPendingRequests = 0;
	
	protected int debugLevel = 0;
	/**
	 * All intervals are in ms: run sleeps 60000 between passes, requests over 10000 are dumped,
	 * and running ones over 1800000 are dropped.
	 */
	protected long aliveInterval = 60 * 1000;
	protected long timeOut = 10 * 1000;
	protected long maxTimeOut = 30 * 60 * 1000; 
    /**
     * 31,536,000,000 ms; postService skips any duration above this, so a start time of 0 (ms equal
     * to the current epoch time) is not logged.
     */
    protected static long ONEYEAR = 365L * 24 * 60 * 60 * 1000;
	protected boolean logConsole = false;
	protected boolean showWarnings = false;
	protected String sessionAttribute = "ematrix.user";
	protected boolean ignoreStaticContent = false;
	/**
	 * Length of the window, 600000 ms by default, over which distinct session ids are counted.
	 */
	protected long concurrentInterval = 10 * 60 * 1000;
	/**
	 * Request names marked for a full dump on completion. Shared by all instances; mark, unmark
	 * and isMarked lock on the class.
	 */
	protected static HashSet marks = new HashSet();
	
	/**
	 * Calls logMeta, which sets lastmeta, then starts a thread that runs run in an endless loop;
	 * each instance built starts its own thread.
	 */
	public ExtensiveRequestDumper() {
        this.logger = 
            new LoggerCrypter(this.getClass().getName());
        logger.info("Constructor ExtensiveRequestDumper called");
	    logMeta();
        (new Thread(this, "tomcat.timer")).start();
	}

	/**
	 * Logs the version directly instead of calling logMeta, so lastmeta stays 0 and the first run
	 * pass calls logMeta.
	 */
	public ExtensiveRequestDumper(String loggername) {
	    this.logger = new LoggerCrypter(loggername);
        logger.info("Constructor ExtensiveRequestDumper called");
        logger.info(VERSION_LOG + VERSION);
        (new Thread(this, loggername + ".timer")).start();
    }

	public void debug(String msg) {
		if (logConsole) {
			System.out.println("> " + msg);
		}
        logger.debug(msg);
	}
	
    public void info(String msg) {
		if (logConsole) {
			System.out.println("> " + msg);
		}
        logger.info(msg);
    }
    
    /**
     * With the flag on, the text after the last dot, lowercased, is looked up in
     * LogEntry.STATIC_EXTENSIONS, so "/img/Logo.PNG" is checked as "png"; names without a dot are
     * never skipped.
     */
    protected boolean ignoreStaticContent(Dumpable dumpable) {
        if (this.ignoreStaticContent) {
            String request = dumpable.getName();
            if (request != null) {
                int ptidx = request.lastIndexOf('.');
                if (ptidx > -1) {
                    String extension =
                        request.substring(ptidx + 1).toLowerCase(); 
                    if (LogEntry.STATIC_EXTENSIONS.contains(extension)) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }
    
    /**
     * Only an empty name or the literal text "null" counts; a null name does not match either
     * test.
     */
    protected boolean isContentNull(Dumpable dumpable) {
        String request = dumpable.getName();
        return "".equals(request) || "null".equals(request);
    }


	/**
	 * postService builds a separate DumpableRequest for the same pair, so removal from
	 * pendingRequests depends on the two wrappers being equal under DumpableRequest's equals and
	 * hashCode.
	 */
	public int preService(ServletRequest request, ServletResponse response) {
        return preService(new DumpableRequest(request, response));
    }

	/**
	 * The start time is read before the skip checks, and it is stored only when the dumpable is
	 * newly added. A duplicate call therefore keeps the first start time and does not raise
	 * requestCount.
	 */
	public int preService(Dumpable dumpable) {
		long startTime = System.currentTimeMillis();
        if (ignoreStaticContent(dumpable)) {
            return 0;
        }
        if (isContentNull(dumpable)) {
            if (debugLevel > 7) {
                debug("Dumpable content is null");
            }
 		    return 0;
        }
		synchronized (pendingRequests) {
			if (!pendingRequests.add(dumpable)) {
			    if (this.showWarnings) {
			        logger.warn("PendingRequests already contained: " + dumpable);
			    }
			} else {
                dumpable.setStartTime(startTime);
			    ++requestCount;
			}
            if (timeActiveSessions - startTime < this.concurrentInterval) {
                // activeSessions is a set, so each session counts once per window until run
                // reports and clears it.
                String sessionid = dumpable.getSessionId();
                if (sessionid != null) {
                    activeSessions.add(sessionid);
                }
            }
		}
		if (debugLevel > 7) {
	        debug("BEFORE." + dumpable.getName());
		}
        // Levels above 8 dump every request as it starts, in addition to the BEFORE line logged
        // above 7.
        if (debugLevel > 8) {
            dumpable.dump(logger);
        }
	    return 0;
	}
	
	public int postService(ServletRequest request, ServletResponse response) {
        return postService(request, response, null);
    }

	public int postService(ServletRequest request, ServletResponse response, Exception e) {
        return postService(new DumpableRequest(request, response), e);
    }

    public int postService(Dumpable dumpable) {
        return postService(dumpable, null);
    }
    
	public int postService(Dumpable dumpable, Exception e) {
        // The stop time is taken before any error logging, so the time spent writing errors and
        // dumps is not counted in the duration.
        long stopTime = System.currentTimeMillis();
        if (ignoreStaticContent(dumpable)) {
            return 0;
        }
        long stopMemory = Util.memory();
        // The default delta is 0; only a DumpableRequest supplies its own start memory.
        long startMemory = stopMemory;
		if (e != null) {
			// Uses the same column layout as log, with "0" in the ms column and ERROR as the
			// action. Newlines, returns and tabs in the message become spaces, so each record
			// stays on one line with fixed columns.
			StringBuffer s = new StringBuffer();
			s.append(dumpable.getId());
			s.append("\t");
			s.append(dumpable.getUser());
			s.append("\t");
			s.append("0");
			s.append("\t");
			s.append(dumpable.getType());
			s.append(".");
			s.append("ERROR");
			s.append("\t");
			s.append(dumpable.getName());
			s.append("\t");
			s.append(dumpable.getParameters());
			s.append("\t");
			String msg = e.getMessage();
			if (msg != null) {
				msg = msg.replace('\n',' ');
				msg = msg.replace('\r',' ');
				msg = msg.replace('\t',' ');
			}
			s.append(msg);
			logger.error(s.toString(), e);
			dumpable.dump(logger);
		}
		if (dumpable instanceof DumpableRequest) {
			DumpableRequest dr = (DumpableRequest) dumpable;
			startMemory = dr.getStartMemory();
			
			// An error recorded on the request wrapper is logged in the same layout, without a
			// stack trace.
			String error = dr.getError();
			if (error != null) {
				StringBuffer s = new StringBuffer();
				s.append(dumpable.getId());
				s.append("\t");
				s.append(dumpable.getUser());
				s.append("\t");
				s.append("0");
				s.append("\t");
				s.append(dumpable.getType());
				s.append(".");
				s.append("ERROR");
				s.append("\t");
				s.append(dumpable.getName());
				s.append("\t");
				s.append(dumpable.getParameters());
				s.append("\t");
				String msg = error;
				if (msg != null) {
					msg = msg.replace('\n',' ');
					msg = msg.replace('\r',' ');
					msg = msg.replace('\t',' ');
				}
				s.append(msg);
				logger.error(s.toString());
				dumpable.dump(logger);
			}
		}
		
		boolean isOk = true;
		synchronized (pendingRequests) {
			// A dumpable is missing if it was never added, was dropped by run as a runaway, or was
			// cleared after a failure in run.
			if (!pendingRequests.remove(dumpable)) {
				isOk = false;
			}
		}
		if (!isOk) {
	        // Without warnings a missing request is skipped silently; with warnings it is reported
	        // and still logged.
	        if (!this.showWarnings) {
	            return 0;
	        } else {
	            logger.warn("PendingRequests did not contain " + dumpable);
	        }
		}
        long startTime = dumpable.getStartTime();
        long ms = stopTime - startTime;
        if (ms > ONEYEAR) {
        	if (this.showWarnings) {
	            logger.warn("Request took far too long: " + ms  + ", ignoring " + dumpable);
        	}
        	return 0;
        }
        if (debugLevel > 7) {
	        debug("AFTER. " + dumpable.getName());
        }
        log(dumpable, ms, "READY", stopMemory - startMemory);
        // For example, with timeOut 10000 a request taking 12000 ms is dumped; a marked request is
        // dumped whatever its duration.
        if (ms > this.timeOut || isMarked(dumpable)) {
            dumpable.dump(logger);
        }
	    return 0;
	}
	
    public String toString() {
        return "ExtensiveRequestDumper";
    }
    
	protected static String getRequestName(ServletRequest request) {
	    if (request instanceof HttpServletRequest) {
			HttpServletRequest hrequest = (HttpServletRequest) request;
			return hrequest.getServletPath();
		} else {
			return "";
		}
	}
	
	protected void log(Dumpable dumpable, long ms, String action) {
        log(dumpable, ms, action, 0);
	}
	
	/**
	 * Columns are id, user, ms, type.action, name, parameters and memory delta. A delta below
	 * -100000 adds a line with current memory use.
	 */
	protected void log(Dumpable dumpable, long ms, String action, long memdelta) {
		StringBuffer s = new StringBuffer();
		s.append(dumpable.getId());
		s.append("\t");
		s.append(dumpable.getUser());
		s.append("\t");
		s.append(String.valueOf(ms));
		s.append("\t");
		s.append(dumpable.getType());
		s.append(".");
		s.append(action);
		s.append("\t");
		s.append(dumpable.getName());
		s.append("\t");
		s.append(dumpable.getParameters());
		s.append("\t");
		s.append(String.valueOf(memdelta));
		info(s.toString());
        if (memdelta < -100000) {
            info(Util.memory() + "\tMemory Used (after gc)");
        }
	}

	public void setAliveInterval(String s) {
		// Long.parseLong throws NumberFormatException on text that is not a whole number; the
		// value is in ms.
		aliveInterval = Long.parseLong(s);
		debug("aliveInterval = " + aliveInterval);
	}

    public String getAliveInterval() {
        return String.valueOf(this.aliveInterval);
    }

	public void setTimeOut(String s) {
		timeOut = Long.parseLong(s);
		debug("timeOut = " + timeOut);
	}
	
    public String getTimeOut() {
        return String.valueOf(this.timeOut);
    }

	public void setMaxTimeOut(String s) {
		maxTimeOut = Long.parseLong(s);
		debug("maxTimeOut = " + maxTimeOut);
	}

    public String getMaxTimeOut() {
        return String.valueOf(this.maxTimeOut);
    }

	public void setLogConsole(String s) {
		// Any value other than "true", in any case, turns console echo off.
		logConsole = "true".equalsIgnoreCase(s);
		debug("logConsole = " + logConsole);
	}
	
    public String getLogConsole() {
        return String.valueOf(this.logConsole);
    }

	public void setShowWarnings(String s) {
		this.showWarnings = "true".equalsIgnoreCase(s);
		debug("showWarnings = " + this.showWarnings);
	}

    /**
     * Alternative spelling of {@link #getShowWarnings()}.
     */
    public String getshowWarnings() {
        return getShowWarnings();
    }

	public String getShowWarnings() {
		return String.valueOf(this.showWarnings);
	}

	public void setSessionAttribute(String s) {
		// An empty value is stored as null, while the debug line shows the raw value.
		this.sessionAttribute = "".equals(s) ? null : s;
		debug("sessionAttribute = " + s);
	}

    public String getSessionAttribute() {
        return this.sessionAttribute;
    }

    public void setDebug(String s) {
		debugLevel = Integer.parseInt(s);
		debug("debug = " + debugLevel);
	}
	
	/**
	 * Runs forever on the timer thread.
	 */
	public void run() {
		cumuPendingRequests = 0;
		checkPendingRequests = 0;
		while (true) {
			try {
				List currentRequests = new ArrayList();
				// Copies the set under the lock so that logging and dumping happen without
				// blocking preService and postService.
				synchronized (pendingRequests) {
					currentRequests.addAll(pendingRequests);
				}
				++checkPendingRequests;
				cumuPendingRequests += currentRequests.size();
				info(PENDING_LOG + currentRequests.size() + " " + PENDING + " requests...");
				// Integer average, so passes that saw 2, 0 and 5 pending requests report 7/3 = 2.
				info("Total requests=" + requestCount + "; Check=" + checkPendingRequests + "; Average Pending=" + 
				        (checkPendingRequests == 0 ? 0 : (cumuPendingRequests/checkPendingRequests )));
				int found = 0;
				long now = System.currentTimeMillis();
				// With now 100000 and timeOut 10000, requests started before 90000 count as
				// running. These are logged and dumped on every pass until they finish or exceed
				// maxTimeOut.
				long timeout = now - timeOut;
				Iterator i = currentRequests.iterator();
				while (i.hasNext()) {
					Dumpable dumpable = (Dumpable) i.next();
					long startTime = dumpable.getStartTime();
					if (startTime < timeout) {
						++found;
						log(dumpable, (now - startTime), "RUNNING");
						dumpable.dump(logger);
						// Removing the runaway from the shared set stops further RUNNING lines,
						// and its later postService finds it missing.
						if (now > (startTime + maxTimeOut)) {
							logger.warn(RUNAWAY_LOG + dumpable.getId());
							i.remove();
							synchronized (pendingRequests) {
								pendingRequests.remove(dumpable);
							}
						}
					}
				}
				info("...found " + found + " running requests in total of " + currentRequests.size() + " pending requests");
				debug(found + "\tRunning requests");
				synchronized (pendingRequests) {
                    // Once concurrentInterval has passed since the last reset, logs the distinct
                    // session count and starts a new window.
                    if (now - timeActiveSessions >= concurrentInterval) {
                        info(activeSessions.size() + "\tConcurrent sessions");
                        activeSessions.clear();
                        timeActiveSessions = System.currentTimeMillis();
                        info(Util.memory() + "\tMemory Used");
                    }
                }
                if (now - this.lastmeta >= Util.MSINDAY) {
                 logMeta();   
                }
            } catch (Exception e) {
                // reset the pending requests after a failure
                logger.fatal("An error occurred during the Extended Logging background reporting: " + e, e);
                // Any failure empties the pending set, so requests in flight are then treated as
                // missing by postService.
                synchronized (pendingRequests) {
                    pendingRequests.clear();
                }
			}
		    try {
	            // An interrupt only cuts the sleep short; the loop continues.
	            Thread.sleep(aliveInterval);
	        } catch (InterruptedException e) {
	        }
		}
	}

    protected void logMeta() {
        // Records when meta was logged so run can space these lines by Util.MSINDAY, then logs
        // version, request count and uptime since construction.
        this.lastmeta = System.currentTimeMillis();
        logger.info(VERSION_LOG + VERSION);
        logger.info(VERSION + "\tversion");
        logger.info(requestCount + "\trequests");
        logger.info(Util.getDuration(System.currentTimeMillis() - constructed) + "\tserver alive");

    }

    public long getConcurrentInterval() {
        return concurrentInterval;
    }

    public void setConcurrentInterval(String value) {
        this.concurrentInterval = Long.parseLong(value);
    }

    /**
     * Takes a consistent snapshot under the pendingRequests lock, with every value as a string.
     */
    public Map getStatus() {
        HashMap map = new HashMap();
        synchronized (pendingRequests) {
            
            map.put("time", Util.SDF.format(new Date()));
            map.put("requests", String.valueOf(requestCount));
            map.put(PENDING + " requests", String.valueOf(pendingRequests.size()));
            map.put("active sessions", String.valueOf(this.activeSessions.size()));
            map.put("server ID", DumpableRequest.SERVERID);
            map.put("filter alive", Util.getDuration(System.currentTimeMillis() - this.constructed));
        }
        return map;
    }

    private static Object dumperLock = new Object();
    private static volatile ExtensiveRequestDumper dumper = null;

    /**
     * Returns the shared instance; the logger name is only used on the first call.
     */
    public static ExtensiveRequestDumper getInstance(String name) {
        // Double-checked creation on the volatile field.
        if (ExtensiveRequestDumper.dumper == null) {
            synchronized (ExtensiveRequestDumper.dumperLock) {
                if (ExtensiveRequestDumper.dumper == null) {
                    ExtensiveRequestDumper.dumper = new ExtensiveRequestDumper(name);
                }
            }
        }
        return ExtensiveRequestDumper.dumper;
    }

    public boolean isIgnoreStaticContent() {
        return this.ignoreStaticContent;
    }

    public void setIgnoreStaticContent(String s) {
        this.ignoreStaticContent = "true".equalsIgnoreCase(s);
        debug("ignoreStaticContent = " + this.ignoreStaticContent);
    }

    /**
     * A name in marks wins first; otherwise only a DumpableRequest can carry its own mark. Holding
     * the class lock keeps this check consistent with mark and unmark.
     */
    public synchronized static boolean isMarked(Dumpable d) {
        if (marks.contains(d.getName())) {
            return true;
        }
        if (d instanceof DumpableRequest) {
            return ((DumpableRequest)d).isMarked();
        } else {
            return false;
        }
    }
    
    /**
     * Delegates to DumpableRequest and does not touch marks, so it takes no lock.
     */
    public static void mark(ServletRequest request) {
        DumpableRequest.mark(request);
    }

    public synchronized static void mark(String request) {
        marks.add(request);
    }
    
    public synchronized static void unmark(String request) {
        marks.remove(request);
    }
}

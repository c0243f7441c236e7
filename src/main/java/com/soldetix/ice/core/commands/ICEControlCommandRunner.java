package com.soldetix.ice.core.commands;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.core.ICESession;
import com.soldetix.ice.core.ICEStartup;
import com.soldetix.ice.util.log.ICELog;

/**
 * Carries out one control command received on the control port and returns the text sent back
 * to the client. It runs inside Subject.doAs with the authenticated control user, so when a
 * security manager is installed the user needs the RuntimePermission
 * "iceControlCommand.&lt;COMMAND&gt;" (e.g. iceControlCommand.SHUTDOWN); without it a
 * SecurityException is thrown.
 */
public class ICEControlCommandRunner {

    private final ICELog log;

    private final ICEControlCommandType type;

    private final String[] parameters;

    public ICEControlCommandRunner(ICELog log, ICEControlCommandType type, String[] parameters) {
        this.log = log;
        this.type = type;
        // A null array is treated as no parameters, so getParameter never sees a null array.
        this.parameters = (parameters == null) ? new String[0] : parameters;
    }

    /**
     * Runs the command.
     *
     * @return the reply for the client
     * @throws SecurityException if the user may not run this command
     */
    public String run() throws SecurityException {
        SecurityManager securityManager = System.getSecurityManager();
        if (securityManager != null) {
            // The check runs before the switch, so a denied user gets a SecurityException and the
            // command has no effect.
            securityManager.checkPermission(new RuntimePermission("iceControlCommand." + type.name()));
        }

        switch (type) {
            case SHUTDOWN:
                return shutdown();
            case CHECK:
            // Any type other than SHUTDOWN is answered as CHECK.
            default:
                return check();
        }
    }

    /**
     * CHECK: the server is running; reports its version, ID and sessions.
     */
    private String check() {
        log(ICELog.DEBUG, "Control command CHECK.");
        return "Information Connection Engine version " + ICECore.getVersion()
                + " [" + ICECore.getServerID() + "] is running."
                + " Active sessions: " + ICESession.getActiveSessions()
                + ", total sessions: " + ICESession.getTotalSessions() + ".";
    }

    /**
     * SHUTDOWN: sets the time to wait for the server ("time" parameter, in milliseconds: -1 does
     * not wait, 0 waits until it ends) and wakes ICEStartup, which stops the server.
     */
    private String shutdown() {
        int time = 0;
        String value = getParameter("time");
        if (value != null) {
            try {
                // Surrounding whitespace is trimmed, so " -1" gives -1.
                time = Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                // An unparsable time does not stop the shutdown; it goes ahead with time 0.
                log(ICELog.WARNING, "Invalid time for SHUTDOWN [" + value + "]. Using 0.");
            }
        }
        log(ICELog.NOTICE, "Control command SHUTDOWN (time: " + time + ").");
        // The time is set before the flag that wakes ICEStartup, so it is in place when the server
        // is stopped.
        ICEStartup.setTime(time);
        ICEStartup.setShutdownFromCommand(true);
        return "Information Connection Engine: Shutting down...";
    }

    /**
     * Returns the value of the "-Pname=value" argument with the given name, or null.
     */
    private String getParameter(String name) {
        String prefix = "-P" + name + "=";
        for (int i = 0; i < parameters.length; i++) {
            // The first matching argument wins and null entries are skipped. Matching is
            // case-sensitive, so "-Ptime=5" gives "5" but "-PTime=5" is not found.
            if (parameters[i] != null && parameters[i].startsWith(prefix)) {
                return parameters[i].substring(prefix.length());
            }
        }
        return null;
    }

    private void log(int level, String message) {
        // Without a log nothing is written, and the command still runs.
        if (log != null) {
            log.log(level, "[com.soldetix.ice.core.commands.ICEControlCommandRunner]", message);
        }
    }
}

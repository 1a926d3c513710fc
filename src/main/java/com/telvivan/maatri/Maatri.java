package com.telvivan.maatri;

import java.io.File;
import java.util.Vector;

/** Constants of this product and the registry of open SessionConnections. */
class Maatri {
    static final String LINE_SEPARATOR     = System.getProperty("line.separator");
    static final String USERHOME           = System.getProperty("user.home");
    static final String SEPARATOR          = File.separator;
    static final String DB_NAME            = "Maatri";
    static final String DB_SUFFIX          = ".db";
    static final String EMPTY_PROPERTY_KEY = "EmptyProperty";
    static final String AUTO_REORGANIZE    = "false";
    static boolean manifestMissing = false;

    /** Each SessionConnection adds itself here when it is made. */
    static Vector connections = new Vector();

    /** Returns the connection opened by the thread of the given name and hash code, or null. */
    static SessionConnection findConnection(String threadName, int threadHash) {
        for (int x=0; x<connections.size(); x++) {
            SessionConnection con = (SessionConnection)connections.get(x);
            if (con.threadHash == threadHash && con.threadName.equals(threadName))
                return con;
        }
        return null;
    }
}

package com.telvivan.maatri;

/** A named connection, registered with Maatri under the thread that made it. */
class SessionConnection {
    static int      instanceCount = 0;
    private int     id     = 0;
    private String  name   = "";
    private Logger  logger = null;
    String threadName = "";
    int    threadHash = 0;

    SessionConnection(String name, Logger logger) {
        // Ids start at 1 and rise with each connection made.
        id = ++instanceCount;
        this.name   = name;
        this.logger = logger;
        threadName  = Thread.currentThread().getName();
        threadHash  = Thread.currentThread().hashCode();
        Maatri.connections.add(this);
    }

    int getId(){
        return id;
    }

    String getName(){
        return name;
    }

    Logger getLogger(){
        return logger;
    }
}

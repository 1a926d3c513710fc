package com.telvivan.maatri;

import java.io.PrintStream;

/** Writes log messages to a stream. */
class Logger {
    private PrintStream out = null;

    Logger(PrintStream stream) {
        out = stream;
    }

    /** Writes the message as one line and flushes the stream. */
    void log(String message) {
        out.println(message);
        out.flush();
    }
}

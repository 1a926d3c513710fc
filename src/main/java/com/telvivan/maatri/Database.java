package com.telvivan.maatri;

/** A database and the Logger it logs to. */
class Database {
    Logger logger = null;

    Database(Logger logger) {
        this.logger = logger;
    }
}

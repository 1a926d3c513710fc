package com.telvivan.maatri;

/** Names a persistable class and the database that holds its objects. */
class ObjectDescriptor {
    private String   className = "";
    private Database database  = null;

    ObjectDescriptor(String className, Database database) {
        this.className = className;
        this.database  = database;
    }

    String getClassName(){
        return className;
    }

    Database getDatabase(){
        return database;
    }
}

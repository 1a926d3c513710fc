package com.telvivan.maatri;

import java.util.Vector;

/** The rows of a query, or of its source. */
class ResultSet {
    private Vector rows = null;

    ResultSet(Vector rows) {
        this.rows = rows;
    }

    /** Returns a new cursor over the rows, placed before the first. */
    RowCursor getCursor(){
        return new RowCursor(rows);
    }
}

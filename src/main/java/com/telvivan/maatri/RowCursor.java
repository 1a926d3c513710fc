package com.telvivan.maatri;

import java.util.Vector;

/** A position over rows: -1 before the first, rows.size() after the last. */
class RowCursor {
    private Vector rows = null;
    private int position = -1;

    RowCursor(Vector rows) {
        this.rows = rows;
    }

    /** Steps forward; false once past the last row, where it stays. */
    boolean moveNext(){
        if (position < rows.size())
            position++;
        return position < rows.size();
    }

    /** Steps back; false once before the first row, where it stays. */
    boolean movePrevious(){
        if (position > -1)
            position--;
        return position > -1;
    }

    /** Returns the row the cursor stands on. */
    Object getNextRow(){
        return rows.get(position);
    }

    /** Returns the row the cursor stands on. */
    Object getPreviousRow(){
        return rows.get(position);
    }
}

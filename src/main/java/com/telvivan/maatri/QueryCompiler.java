package com.telvivan.maatri;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compiles a query of conditions "field op literal" joined by AND, in any letter case. op is one
 * of = != < > <= >=; literal is a number or a text in single quotes.
 */
class QueryCompiler {
    /** What may stand next: a field, an operator, a literal, then AND or the end. */
    private static Pattern []expected = {
        Pattern.compile("[A-Za-z_]\\w*"),
        Pattern.compile("!=|<=|>=|=|<|>"),
        Pattern.compile("-?\\d+(\\.\\d+)?|'[^']*'"),
        Pattern.compile("(?i)AND\\b")
    };
    private Vector plan          = new Vector();
    private String compiledQuery = "";
    private int    errorCode     = QueryRecord.noErrorCode;

    QueryCompiler(String query) {
        String []condition = new String[3];
        int pos = 0;
        for (int x=0; ; x=(x+1)%expected.length) {
            while (pos < query.length() && Character.isWhitespace(query.charAt(pos)))
                pos++;
            // The query may end only after a whole condition.
            if (x == 3 && pos == query.length())
                return;
            Matcher m = expected[x].matcher(query).region(pos, query.length());
            if (!m.lookingAt()) {
                errorCode = pos;
                return;
            }
            pos = m.end();
            if (x < 3)
                condition[x] = m.group();
            if (x == 2) {
                plan.add(condition);
                compiledQuery += (plan.size() > 1 ? " AND " : "")+condition[0]+" "+condition[1]+" "+condition[2];
                condition = new String[3];
            }
        }
    }

    /** Returns the conditions in order, each a String[] of field, op and literal as written. */
    Vector getPlan(){
        return plan;
    }

    String getCompiledQuery(){
        return compiledQuery;
    }

    /** Returns QueryRecord.noErrorCode, or the offset in the query where compiling stopped. */
    int getErrorCode(){
        return errorCode;
    }

    String getErrorMessage(){
        return "Query syntax error at offset "+errorCode;
    }
}

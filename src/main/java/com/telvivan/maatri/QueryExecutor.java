package com.telvivan.maatri;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

/** Keeps the rows of a source for which every condition of a plan holds. */
class QueryExecutor {
    private Class     dbClass   = null;
    private ResultSet source    = null;
    private Vector    plan      = null;
    private ResultSet resultSet = null;

    /** A query has no side effects, so the database and the descriptor are not used. */
    QueryExecutor(Database database, ObjectDescriptor descriptor, Class dbClass, ResultSet source, Vector plan) {
        this.dbClass = dbClass;
        this.source  = source;
        this.plan    = plan;
    }

    void execute() throws MaatriException {
        // Each field is read through its accessor: age through getAge.
        Method []accessors = new Method[plan.size()];
        for (int x=0; x<plan.size(); x++) {
            String field = ((String [])plan.get(x))[0];
            try {
                accessors[x] = dbClass.getMethod("get"+Character.toUpperCase(field.charAt(0))+field.substring(1));
            }
            catch (NoSuchMethodException e) {
                throw new MaatriException(-1, e, "Unknown field '"+field+"'");
            }
        }
        if (source == null)
            return;
        Vector kept = new Vector();
        RowCursor cursor = source.getCursor();
        while (cursor.moveNext()) {
            Object row = cursor.getNextRow();
            boolean holds = true;
            for (int x=0; x<plan.size() && holds; x++) {
                try {
                    holds = holds((String [])plan.get(x), accessors[x].invoke(row));
                }
                catch (IllegalAccessException e) {
                    throw new MaatriException(-2, e, "");
                }
                catch (InvocationTargetException e) {
                    throw new MaatriException(-2, e, "");
                }
            }
            if (holds)
                kept.add(row);
        }
        resultSet = new ResultSet(kept);
    }

    /** A number literal against a number compares as numbers; all else compares as text. */
    private static boolean holds(String []condition, Object value) {
        String op = condition[1], literal = condition[2];
        boolean quoted = literal.startsWith("'");
        int c = !quoted && value instanceof Number
            ? Double.compare(((Number)value).doubleValue(), Double.parseDouble(literal))
            : String.valueOf(value).compareTo(quoted ? literal.substring(1, literal.length()-1) : literal);
        return op.equals("=") ? c == 0 : op.equals("!=") ? c != 0 : op.equals("<") ? c < 0
            : op.equals(">") ? c > 0 : op.equals("<=") ? c <= 0 : c >= 0;
    }

    ResultSet getResultSet(){
        return resultSet;
    }
}

/*
 * Drives QueryRecord through the same order of calls as the example, over three fixed Row objects,
 * and checks the rows it yields, the query text it keeps and the messages of its failures. run
 * builds a new source Vector for each call, so tests share only the row constants; error runs a
 * query for Row and returns the failure's message.
 */
package com.telvivan.maatri;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class QueryRecordTest {
    /**
     * Results are checked with assertSame, so a query must hand back these very objects. Ann's
     * height 1.6 and Cy's 1.2 matter for the height condition below.
     */
    private static final Row ANN = new Row(30, 1.6, "Ann", null);
    private static final Row BO  = new Row(41, 1.8, "Bo", null);
    private static final Row CY  = new Row(9, 1.2, "Cy", null);

    /**
     * The order is needed: both binds, then parseQuery, then executePlan; executePlan without
     * parseQuery is expected to fail.
     */
    private static QueryRecord run(String className, String query) throws MaatriException {
        Vector rows = new Vector();
        rows.add(ANN);
        rows.add(BO);
        rows.add(CY);
        QueryRecord record = new QueryRecord(query);
        record.bindDbObject(new ObjectDescriptor(className, new Database(new Logger(System.out))));
        record.bindSource(new ResultSet(rows));
        record.parseQuery();
        record.executePlan();
        return record;
    }

    private static String error(String query) {
        return assertThrows(MaatriException.class, () -> run(Row.class.getName(), query)).getMessage();
    }

    @Test
    public void starGivesTheSourceRowsForwardAndBack() throws Exception {
        // After nextRow has run past the end and returned null, previousRow starts again from the
        // last row, CY.
        QueryRecord record = run(Row.class.getName(), "*");
        assertSame(ANN, record.nextRow());
        assertSame(BO, record.nextRow());
        assertSame(CY, record.nextRow());
        assertNull(record.nextRow());
        assertSame(CY, record.previousRow());
        assertSame(BO, record.previousRow());
        assertSame(ANN, record.previousRow());
        assertNull(record.previousRow());
        // A QueryRecord that was never executed gives null rather than failing.
        assertNull(new QueryRecord("*").nextRow());
    }

    @Test
    public void filterKeepsTheRowsWhereEveryConditionHolds() throws Exception {
        // Keywords match in any case and spaces are normalized. age >= 30 keeps Ann (30) and Bo
        // (41); name != 'Bo' then leaves Ann.
        QueryRecord record = run(Row.class.getName(), "age>=30  and name != 'Bo'");
        assertEquals("age >= 30 AND name != 'Bo'", record.getQueryText());
        assertSame(ANN, record.nextRow());
        assertNull(record.nextRow());
        // height <= 1.6 keeps Ann (1.6) and Cy (1.2); name > 'Ann' compares as text and drops Ann,
        // leaving Cy.
        record = run(Row.class.getName(), "height <= 1.6 AND name > 'Ann'");
        assertSame(CY, record.nextRow());
        assertNull(record.nextRow());
        // The negative decimal is compared as a number, and no age is below -1.5.
        assertNull(run(Row.class.getName(), "age < -1.5").nextRow());
    }

    @Test
    public void reportsBadQueriesAndClasses() {
        // Offsets are where compiling stopped: 0 because a field must come first, 11 because the
        // text ends after AND, 5 at the second '>', and 8 where OR stands instead of AND.
        assertEquals("Query syntax error at offset 0", error(""));
        assertEquals("Query syntax error at offset 11", error("age > 1 AND"));
        assertEquals("Query syntax error at offset 5", error("age >> 1"));
        assertEquals("Query syntax error at offset 8", error("age = 1 OR age = 2"));
        // The syntax is valid; execution fails because Row has no getWeight accessor.
        assertEquals("Unknown field 'weight'", error("age = 1 AND weight = 2"));
        QueryRecord unparsed = new QueryRecord("age = 1");
        assertEquals("Query execution plan not found!",
            assertThrows(MaatriException.class, unparsed::executePlan).getMessage());
        assertTrue(assertThrows(MaatriException.class, () -> run("java.lang.String", "*")).getMessage()
            .contains("does not implement MaatriPersistable"));
    }
}

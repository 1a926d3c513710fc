/*
 * Checks SparseIntMap's block of keys and its key walk. Keys 1234, 1201 and 1250 are expected to
 * share one block from 1200 to 1299, and key 517 to get a block from 500 to 599 once the first
 * block is released. The second test expects that release only after the block's last nonzero
 * value is set to zero.
 */
package com.telvivan.maatri;

import static org.junit.Assert.*;

import org.junit.Test;

public class SparseIntMapTest {
    @Test
    public void keepsOneBlockAndVisitsPositiveValuesInKeyOrder() {
        SparseIntMap map = new SparseIntMap();
        map.setValue(1234, 5);
        map.setValue(1201, 7);
        map.setValue(1250, -3);
        assertEquals(1200, map.baseKey);
        assertEquals(1299, map.rangeEnd);
        assertEquals(5, map.getValue(1234));
        assertEquals(-3, map.getValue(1250));
        // Before any advance there is nothing to retreat to. Two advances reach 1201, then 1234;
        // retreating past 1201 gives false and a currentKey of -1.
        assertFalse(map.retreat());
        assertTrue(map.advance());
        assertEquals(1201, map.currentKey());
        assertTrue(map.advance());
        assertEquals(1234, map.currentKey());
        assertEquals(5, map.currentValue());
        assertTrue(map.retreat());
        assertEquals(1201, map.currentKey());
        assertFalse(map.retreat());
        assertEquals(-1, map.currentKey());
    }

    @Test
    public void releasesTheBlockOnlyWhenItsLastValueIsCleared() {
        SparseIntMap map = new SparseIntMap();
        map.setValue(1234, 5);
        // Setting 0 on key 1250 leaves 1234 untouched. Only clearing 1234 frees the block, so that
        // 517 can move it to 500 through 599.
        map.setValue(1250, 0);
        assertEquals(5, map.getValue(1234));
        map.setValue(1234, 0);
        assertEquals(0, map.getValue(1234));
        map.setValue(517, 2);
        assertEquals(500, map.baseKey);
        assertEquals(599, map.rangeEnd);
    }
}

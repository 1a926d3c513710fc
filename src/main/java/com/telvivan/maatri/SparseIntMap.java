/*
 * Holds int values for keys of one 100-key block, each key's slot being key modulo 100, with 0
 * meaning empty; an occupancy count fixes the block base on the first non-zero value and clears it
 * when the last is removed. One shared cursor walks the positive slots forward or backward.
 */
package com.telvivan.maatri;

/**
  * Map of int keys within one block of 100 consecutive keys; a value of 0 marks an empty slot.
*/
class SparseIntMap{
    /**
     * Count of non-zero slots; while it is 0, getValue returns 0.
     */
    short occupied = 0; 
    int []slots; 
    int baseKey = 0;
    int rangeEnd = 0;
    int  cursor = -1; 
    
    SparseIntMap(){
        slots = new int[100];
        for (int x=0; x<slots.length; x++){
            slots[x]=0;
        }
    }
    private int slotIndex(int key) {
        return key%slots.length;
    }
    int getValue(int key) {
        if (occupied <= 0) return 0;
        return slots[slotIndex(key)];
    }
    int setValue(int key, int val) {
        int idx=slotIndex(key);
        int previous = slots[idx];
        slots[idx] = val;
        if (val == 0) {
                if (previous != 0) occupied--;
                if (occupied <= 0) {
                    occupied = 0;
                    baseKey  = 0;
                    rangeEnd = 0;
                }
                return val; 
        }
        // Key 234 here sets baseKey 200 and rangeEnd 299.
        if (occupied <= 0) {
                baseKey = key/slots.length;
                baseKey *= slots.length;
                rangeEnd = baseKey +(slots.length-1);
        }
        if (previous == 0) occupied++;
        return val;
    }
    /**
     * From cursor -1 it starts at slot 0; past the last slot it resets to -1.
     */
    boolean advance() {
        while(true) {
            cursor++;
            if (cursor == slots.length) {
                cursor = -1;
                return false;
            }
            if (slots[cursor] > 0) {
                return true;
            }
        }
    }

    boolean retreat() {
            while(true) {
                cursor--;
                if (cursor < 0) {
                    cursor = -1;
                    return false;     
                }
                if (slots[cursor] > 0) {
                    return true;
                }
            }
    }
    /**
     * Base 200 and cursor 34 give key 234.
     */
    int currentKey(){
        return cursor > -1 ? baseKey+cursor : -1;
    }
    int currentValue(){
        return cursor > -1 ? slots[cursor] : -1;
    }
}

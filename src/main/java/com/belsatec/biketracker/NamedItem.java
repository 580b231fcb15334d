/*
 * Gives items a name and an integer id. Ids come from one class-wide counter that starts at 1 and
 * rises by one on each assignNewId call, and items sort by name.
 */
package com.belsatec.biketracker;

public class NamedItem implements Comparable {
    public String name = "";
    public int id = -1;
    private static int nextId = 1;

    /**
     * Copies only the id; the name stays empty.
     */
    public NamedItem(NamedItem source) {
        this.id = source.id;
    }

    /**
     * With inctId false, the id stays -1.
     */
    public NamedItem(boolean inctId) {
        if (inctId) {
            this.assignNewId();
        }
    }

    public int compareByName(NamedItem source) {
        return this.name.compareTo(source.name);
    }

    @Override
    public int compareTo(Object arg0) {
        NamedItem source = (NamedItem) arg0;
        return this.compareByName(source);
    }

    public void assignNewId() {
        this.id = nextId++;
    }
}

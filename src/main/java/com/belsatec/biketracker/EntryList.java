package com.belsatec.biketracker;

import java.util.ArrayList;

/**
 * A simple list of entries that can be removed by id.
 */
public class EntryList<T> {

	/**
	 * The items this entry list contains.
	 */
	protected ArrayList<T> items = null;

	/**
	 * Sole constructor that simply creates the internal items list.
	 */
	public EntryList() {
		this.items = new ArrayList();
	}
	
	/**
	 * Removes the first entry with the given id.
	 * @param id The integer id of the entry to remove.
	 */
	public void removeById(int id) {
		for (int index = 0; index < this.items.size(); index += 1) {
			NamedItem item = (NamedItem) this.items.get(index);
			if (item.id == id) {
				this.items.remove(index);
				break;
			}
		}
	}
	
	/**
	 * Returns the size of this entry list.
	 * @return An integer count of the number of entries in this entry list.
	 */
	public int size() {
		return this.items.size();
	}
}

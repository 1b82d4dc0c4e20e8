/*
 * Counts how many times each element occurs; elements are told apart by equals and hashCode.
 * Labels given at construction start at 0 and are printed first, in their order.
 */
package es.ua.dlsi.im.statistics;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Frequency counter
 */
public class Histogram {
	/** Count of each element, in order of first appearance */
	private LinkedHashMap counts = new LinkedHashMap();
	/** Total number of elements added */
	private int countOfElements;

	public Histogram() {
	}

	/**
	 * @param labels Elements that start with a count of 0
	 */
	public Histogram(String[] labels) {
		for (int i = 0; i < labels.length; i++) {
			counts.put(labels[i], Integer.valueOf(0));
		}
	}

	public void addElement(Object element) {
		addElement(element, 1);
	}

	/**
	 * @param n Number of occurrences to add
	 */
	public void addElement(Object element, int n) {
		counts.put(element, Integer.valueOf(getCountOfElement(element) + n));
		countOfElements += n;
	}

	/** @return The most frequent element (the first one seen among ties), null when empty */
	public Object getMaxElement() {
		Object max = null;
		for (Iterator it = counts.keySet().iterator(); it.hasNext();) {
			Object element = it.next();
			if (max == null || getCountOfElement(element) > getCountOfElement(max)) {
				max = element;
			}
		}
		return max;
	}

	/** @return The number of distinct elements */
	public int size() {
		return counts.size();
	}

	/** @return The total number of elements added */
	public int getCountOfElements() {
		return countOfElements;
	}

	/** @return The number of times the element was added, 0 if never */
	public int getCountOfElement(Object element) {
		Integer count = (Integer) counts.get(element);
		return count == null ? 0 : count.intValue();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (Iterator it = counts.keySet().iterator(); it.hasNext();) {
			Object element = it.next();
			sb.append(element).append('\t').append(getCountOfElement(element)).append('\n');
		}
		return sb.toString();
	}
}

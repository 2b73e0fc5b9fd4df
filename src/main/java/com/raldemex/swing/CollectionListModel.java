package com.raldemex.swing;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.swing.AbstractListModel;

/**
 * A list model that is also a {@link List}: changing it through the List methods
 * fires the matching ListDataEvents.
 * <p>
 * While the model is locked (see {@link #lock()}) no events are fired; {@link #unlock()}
 * then reports the whole change at once: the change in size as one added or removed
 * interval at the end, and one contentsChanged over the rest.
 */
@SuppressWarnings("serial")
public class CollectionListModel extends AbstractListModel implements List<Object> {

	protected final List<Object> items;

	/** The List view through which all changes go, so that they fire events */
	private final List<Object> view = new AbstractList<Object>() {
		public Object get(int index) {
			return items.get(index);
		}
		public int size() {
			return items.size();
		}
		public Object set(int index, Object element) {
			Object old = items.set(index, element);
			changed(index, index);
			return old;
		}
		public void add(int index, Object element) {
			items.add(index, element);
			added(index, index);
		}
		public Object remove(int index) {
			Object old = items.remove(index);
			removed(index, index);
			return old;
		}
	};

	private int lockCount = 0;
	private int sizeWhenLocked;

	/**
	 * @param items the initial items
	 */
	public CollectionListModel(Object[] items) {
		// Arrays.asList is fixed-size, so it is copied into an ArrayList to let add and remove
		// work.
		this.items = new ArrayList<Object>(Arrays.asList(items));
	}

	/**
	 * @param items the initial items (copied)
	 */
	public CollectionListModel(List<?> items) {
		this.items = new ArrayList<Object>(items);
	}

	/** Holds back all events until the matching {@link #unlock()}. Calls may nest. */
	public void lock() {
		// Only the outermost lock records the size. Nested locks just count, so that unlock
		// compares against the size before all changes.
		if (lockCount++ == 0) sizeWhenLocked = items.size();
	}

	/** Ends a {@link #lock()}; the last unlock reports every change made while locked. */
	public void unlock() {
		// An unmatched unlock is refused rather than driving the count negative, which would
		// wrongly treat the model as locked.
		if (lockCount == 0) throw new IllegalStateException("CollectionListModel is not locked");
		if (--lockCount > 0) return;
		int oldSize = sizeWhenLocked;
		int newSize = items.size();
		// Worked example: locked at size 5, unlocked at size 3. This fires intervalRemoved 3..4
		// and then contentsChanged 0..2.
		if (newSize < oldSize) fireIntervalRemoved(this, newSize, oldSize - 1);
		else if (newSize > oldSize) fireIntervalAdded(this, oldSize, newSize - 1);
		int common = Math.min(oldSize, newSize);
		// Any element of the common range may have changed while locked, so the whole range is
		// reported.
		if (common > 0) fireContentsChanged(this, 0, common - 1);
	}

	private boolean isLocked() {
		return lockCount > 0;
	}

	private void changed(int from, int to) {
		if (!isLocked()) fireContentsChanged(this, from, to);
	}

	private void added(int from, int to) {
		if (!isLocked()) fireIntervalAdded(this, from, to);
	}

	private void removed(int from, int to) {
		if (!isLocked()) fireIntervalRemoved(this, from, to);
	}

	/* ListModel */

	public int getSize() {
		return items.size();
	}

	public Object getElementAt(int index) {
		return items.get(index);
	}

	/* List */

	public int size() { return view.size(); }
	public boolean isEmpty() { return view.isEmpty(); }
	public boolean contains(Object o) { return view.contains(o); }
	public Iterator<Object> iterator() { return view.iterator(); }
	public Object[] toArray() { return view.toArray(); }
	public <T> T[] toArray(T[] a) { return view.toArray(a); }
	public boolean add(Object e) { return view.add(e); }
	public boolean remove(Object o) { return view.remove(o); }
	public boolean containsAll(Collection<?> c) { return view.containsAll(c); }
	public boolean addAll(Collection<? extends Object> c) { return view.addAll(c); }
	public boolean addAll(int index, Collection<? extends Object> c) { return view.addAll(index, c); }
	public boolean removeAll(Collection<?> c) { return view.removeAll(c); }
	public boolean retainAll(Collection<?> c) { return view.retainAll(c); }
	public Object get(int index) { return view.get(index); }
	public Object set(int index, Object element) { return view.set(index, element); }
	public void add(int index, Object element) { view.add(index, element); }
	public Object remove(int index) { return view.remove(index); }
	public int indexOf(Object o) { return view.indexOf(o); }
	public int lastIndexOf(Object o) { return view.lastIndexOf(o); }
	public ListIterator<Object> listIterator() { return view.listIterator(); }
	public ListIterator<Object> listIterator(int index) { return view.listIterator(index); }
	public List<Object> subList(int fromIndex, int toIndex) { return view.subList(fromIndex, toIndex); }

	/**
	 * Overrides the AbstractList clear so that one intervalRemoved covers all items instead of one
	 * event per element. An empty list fires nothing.
	 */
	public void clear() {
		int size = items.size();
		if (size == 0) return;
		items.clear();
		// Items are cleared before the event, so listeners see the new size of zero.
		removed(0, size - 1);
	}

	public String toString() {
		return items.toString();
	}
}

package com.raldemex.swing;

import java.util.AbstractList;

import javax.swing.DefaultListModel;

/**
 * A live {@link java.util.List} view of a {@link DefaultListModel}: changes made
 * through the list go to the model, which fires the ListDataEvents.
 */
public class ListModelAdapter extends AbstractList<Object> {

	/**
	 * Not copied: every read and write goes straight to this model.
	 */
	protected final DefaultListModel model;

	/**
	 * @param model the model to view
	 */
	public ListModelAdapter(DefaultListModel model) {
		this.model = model;
	}

	public Object get(int index) {
		return model.get(index);
	}

	public int size() {
		return model.getSize();
	}

	@SuppressWarnings("unchecked")
	public Object set(int index, Object element) {
		return model.set(index, element);
	}

	@SuppressWarnings("unchecked")
	public void add(int index, Object element) {
		// AbstractList.add(Object) calls this with size(), so appends also reach the model and
		// fire its events.
		model.add(index, element);
	}

	public Object remove(int index) {
		return model.remove(index);
	}
}

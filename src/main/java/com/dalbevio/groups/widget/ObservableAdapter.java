package com.dalbevio.groups.widget;

/**
 * Adapter whose data observer can be removed.
 */
public interface ObservableAdapter {
	/**
	 * Detach the data observer before the adapter is dropped, so it stops getting change notices.
	 */
	void removeObserver();
}

/*
 * Declares a single callback, onListsChanged, which is handed two raw lists.
 */
package nl.welnofen.singers;

import java.util.List;

public interface ListsListener {
	void onListsChanged(List list, List list2);
}

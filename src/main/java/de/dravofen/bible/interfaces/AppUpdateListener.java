package de.dravofen.bible.interfaces;

/**
 * Listener for app update task events
 */
public interface AppUpdateListener {

	void onAppUpdateTaskStarted();

	void onAppUpdateTaskFinished();

	/**
	 * Reports progress as a count out of max.
	 */
	void onAppUpdateTaskProgress(int progress, int max);
}

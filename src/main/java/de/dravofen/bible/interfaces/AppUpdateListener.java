package de.dravofen.bible.interfaces;

/**
 * Listener for app update task events
 */
public interface AppUpdateListener {

	void onAppUpdateTaskStarted();

	void onAppUpdateTaskFinished();

	/**
	 * Reports the task's state, one of AppUpdateTask's STATE_ values, and its percent.
	 */
	void onAppUpdateTaskProgress(int state, int percent);
}

/*
 * Declares a completion callback and an integer loading-progress callback for a task.
 */
package com.galtetix.iface;

public interface OnTaskCompleted {
	public void onTaskCompleted();
	public void updateLoading(int i);
}

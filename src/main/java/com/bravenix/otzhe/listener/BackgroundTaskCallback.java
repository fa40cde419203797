/*
 * Callback base whose single method takes any number of string arguments.
 */
package com.bravenix.otzhe.listener;

public abstract class BackgroundTaskCallback {
	public abstract void call(String ... args);
}

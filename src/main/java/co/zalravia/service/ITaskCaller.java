/*
 * Callback contract for background tasks: start and end signals, plus completion with the result
 * data and a method label.
 */
package co.zalravia.service;

public interface ITaskCaller {
	
	public void onTaskStarted();
	public void onTaskEnded();
	
	public void onTaskCompleted(Object data, String method);
}

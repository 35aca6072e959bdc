/*
 * Listener that does nothing on any of its three callbacks, for calls that require an ITaskCaller
 * but need no reaction.
 */
package co.zalravia.service;

public class DummyTaskCaller implements ITaskCaller {

	@Override
	public void onTaskStarted() {
	}

	@Override
	public void onTaskEnded() {
	}

	@Override
    public void onTaskCompleted(Object data, String method) {

	}
			
}

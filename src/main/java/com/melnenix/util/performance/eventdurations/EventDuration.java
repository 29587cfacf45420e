package com.melnenix.util.performance.eventdurations;

/**
 * Times repeated occurrences of a named event and reports each one to the shared PerfStats.
 */
public class EventDuration {
    protected String _name = null;

    protected long _begTime;


    public EventDuration(String name) {
        _name = name;
        _begTime = System.currentTimeMillis();
    }


    public void endEvent() {
        long endTime = System.currentTimeMillis();
        long duration = endTime - _begTime;
        // Restarts the clock, so the next endEvent measures from this point. One instance can
        // therefore time consecutive intervals.
        _begTime = endTime;
        PerfStats.updateEventCounter(_name, duration, endTime);
    }

    /**
     * Gets the name of this event.
     *
     * @return the name of this event.
     */
    public String getName() {
		return _name;
	}

    /**
     * Sets the name of this event.
     *
     * @param newName The new name of this event.
     */
    public void setName(String newName) {
		this._name = newName;
	}

	public String toString()
	{
		return "EventDuration name=" + _name;
	}
}

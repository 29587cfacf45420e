/*
 * Defines the management interface that SqlCapture implements. Under the standard MBean naming
 * rule, JMX exposes get and is methods as attributes and all others as operations.
 */
package com.melnenix.util.aconsole.jmx;

import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;

public interface SqlCaptureMBean extends AdminConsoleMBeanIntf {
    public void startCapture();

    public void stopCapture();

    public TabularData getSqlsCaptured() throws OpenDataException;

    public int getCapturedSqlCount();

    public boolean isCaptureEnabled();

    /**
     * Unlike getSqlsCaptured, lists individual statements, but only after capture is stopped.
     */
    public TabularData viewCapture() throws OpenDataException;

    public TabularData viewOdometer() throws OpenDataException;

    public void setStackFilter(String regex, boolean inclusive);

    public String getStackFilter();

    public void setStackMatchString(String regex);

    public String getStackMatchString();

    /**
     * Returns a status string rather than void, so JMX treats it as an operation, not an attribute
     * setter.
     */
    public String setProvider(String provider);

    public String setShowParameterized(boolean show);

    public String setSqlFilter(String filter);

    public String getSqlFilter();

	public void setDurationFilter(long thresh);

	public long getDurationFilter();

	public void setFilterOnDuration(boolean willFilter);

	public boolean getFilterOnDuration();

	public void resetOdometer();

	public boolean isOdometerEnabled();
}

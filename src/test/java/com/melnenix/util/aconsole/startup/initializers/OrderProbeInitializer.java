package com.melnenix.util.aconsole.startup.initializers;

import com.melnenix.util.performance.trackers.SessionTrackerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Test initializer: records its "tag" argument and the session tracker in place when it runs. */
public class OrderProbeInitializer implements Initializer
{
   public static final List<String> runs = new ArrayList<String>();

   public void init(Map<String, String> params)
   {
      runs.add(params.get("tag") + ":" + SessionTrackerFactory.getInstance().getClass().getSimpleName());
   }
}

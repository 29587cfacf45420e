package com.melnenix.util.aconsole.startup.initializers;

import java.util.Map;

/**
 * Interface common to all initializers.  Implementations must
 * provide an {@link #init(Map)} method.
 */
public interface Initializer
{
   /**
    * When called by StartupService, params is never null, but a value is null for any argument
    * written without "=".
    */
   public void init(Map<String, String> params);
}

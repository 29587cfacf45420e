/*
 * Names the environment variable read to switch HTTP optimizations off.
 */
package com.melnenix.util.performance.etc;

public class EnvironmentVariables
{
    public static final String DISABLE_HTTP_OPTIMIZATIONS = "DISABLE_HTTP_OPT";
}

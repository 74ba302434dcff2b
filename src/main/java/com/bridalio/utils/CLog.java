/*
 * Offers info, error, warning and debug calls in three shapes: message only, component tag plus
 * message, and tag, message and throwable.
 */
package com.bridalio.utils;

// Logging is disabled: every method is a no-op.
public class CLog
{
    /**
     * Default tag built from the class's fully qualified name; none of the methods here reads it.
     */
    public static String tag = CLog.class.getName();

    public static void i(String logContent)
    {
    }

    public static void e(String errorContent)
    {
    }

    public static void w(String warningContent)
    {
    }

    public static void d(String debugContent)
    {
    }

    public static void i(String componentTag, String logContent)
    {
    }

    public static void e(String componentTag, String errorContent)
    {
    }

    public static void w(String componentTag, String warningContent)
    {
    }

    public static void d(String componentTag, String debugContent)
    {
    }

    /**
     * Only the info, error and warning calls have a throwable form; there is no debug call that
     * takes one.
     */
    public static void i(String componentTag, String logContent, Throwable e)
    {
    }

    public static void e(String componentTag, String errorContent, Throwable e)
    {
    }

    public static void w(String componentTag, String warningContent, Throwable e)
    {
    }
}

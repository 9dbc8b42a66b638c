/*
 * Callers get a Debug from getInstance and must check for null before tracing. Every method then
 * writes one line through print. The property is read on each getInstance call, so a change to it
 * only affects instances fetched afterwards. The type argument is printed as a number and never
 * filters output.
 */
package com.ibm.misc;

/**
 * Trace output for one category. getInstance gives an instance only when the
 * category is enabled: the system property "com.ibm.misc.debug" holds a
 * comma-separated list of categories, or "all". Output goes to System.err.
 */
public final class Debug
{
    private final String category;

    private Debug(String category)
    {
        this.category = category;
    }

    /** The trace of that category, or null when it is not enabled. */
    public static Debug getInstance(String category)
    {
        String on = System.getProperty("com.ibm.misc.debug");
        if (on == null)
            return null;
        // With "jgss, krb5" the second entry is " krb5" until it is trimmed. Matching is exact and
        // case-sensitive, so "JGSS" does not enable "jgss".
        for (String c : on.split(","))
            if (c.trim().equals("all") || c.trim().equals(category))
                return new Debug(category);
        return null;
    }

    public void entry(long type, String className, String method)
    {
        print(type, className, method, "entry");
    }

    public void entry(long type, String className, String method, Object[] params)
    {
        // deepToString prints nested arrays element by element and a null array as "null".
        print(type, className, method, "entry " + java.util.Arrays.deepToString(params));
    }

    public void entry(long type, String className, String method, Object param)
    {
        print(type, className, method, "entry " + param);
    }

    public void entry(long type, String className, String method, Object param1, Object param2)
    {
        print(type, className, method, "entry " + param1 + ", " + param2);
    }

    public void exit(long type, String className, String method)
    {
        print(type, className, method, "exit");
    }

    public void exit(long type, String className, String method, Object result)
    {
        print(type, className, method, "exit " + result);
    }

    public void text(long type, String className, String method, String text)
    {
        print(type, className, method, text);
    }

    public void exception(long type, String className, String method, Throwable t)
    {
        print(type, className, method, "exception " + t);
    }

    private void print(long type, String className, String method, String text)
    {
        // Example: category "jgss", type 1, class Foo, method bar and text "exit" print the line
        // "[jgss 1] Foo.bar: exit".
        System.err.println("[" + category + " " + type + "] " + className + "." + method + ": " + text);
    }
}

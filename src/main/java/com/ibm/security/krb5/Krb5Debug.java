/*
 * Prints debug output to standard output, filtered by a set of message-kind flags that all
 * instances share. When the class loads, it builds a table of per-kind prefixes, reads a
 * configuration string through a privileged action, turns its tokens into flag bits, and builds a
 * summary text that toString returns. Each instance adds its own prefix and a hex dumper, then
 * prints text, byte dumps or exceptions only when their kind's flag or ALL is set. set and unset
 * change the shared flags, and any failure while printing clears every flag so that later output
 * is silenced.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * This class is used to print debug messages. Which kinds of messages are
 * printed is controlled by flags that are read from the debug configuration
 * and can be set or unset later.
 * 
 * <p>
 * A message of a given kind is printed when its flag or ALL is set.
 * 
 */

public class Krb5Debug {

    /*
     * The flags that are defined. They can be turned on and turned off.
     */

    /** Debug all */
    public static final int ALL = 1;
    /**do not debug */
    public static final int OFF = 2;
    /** debug ccache */
    public static final int CCACHE = 3;
    /** debug as messages */
    public static final int AS = 4;
    /** debug configuration */
    public static final int CONFIG = 5;
    /** print stack trace */
    public static final int EXCEPTION = 6;
    /** debug encryption */
    public static final int CRYPTO = 7;
    /** debug key table */
    public static final int KTAB = 8;
    /* debug kdc */
    public static final int KDC = 9;
    /** debug replay cache */
    public static final int RCACHE = 10;
    /** debug tgs messages */
    public static final int TGS = 11;
    /** turn on all tool messages */
    public static final int TOOL = 12;
    /** debug utility methods such as parsing */
    public static final int UTIL = 13;
    /** the highest defined flag */
    public static final int LAST = 13;

    /*
     * Number of flags that are defined
     */
    private static final int FLAG_COUNT = LAST + 1;

    /*
     * Stores the types of flags that have been set
     */
    private static BitSet flags;

    /*
     * Configuration info
     */
    private static String config;

    /*
     * Exit message
     */
    private static String exitMessage;

    /**
     * Summary of the enabled flags, built by updateState and returned by toString; set and unset
     * do not rebuild it.
     */
    private static String state;

    /**
     * Indexed directly by flag number: 14 entries cover indices 0 through LAST, so prefixes[AS] is
     * the heading for AS messages.
     */
    private static final String[] prefixes;

    /**
     * Per-instance encoder used only by the byte-array form of out.
     */
    private HexDumpEncoder hexDumper;

    /**
     * Instance label placed after the kind prefix; the constructors never leave it null.
     */
    private String prefix;

    static {
        // FLAG_COUNT bits give one bit per flag number from 0 to LAST.
        flags = new BitSet(FLAG_COUNT);
        // initialize prefixes.
        prefixes = (new String[] { decodeText(decodeChars("")),
                decodeText(decodeChars("")),
                decodeText(decodeChars("")),
                decodeText(decodeChars("")),
                decodeText(decodeChars("")),
                decodeText(decodeChars("")),
                decodeText(decodeChars("")),
                decodeText(decodeChars("")),
                decodeText(decodeChars("")),
                decodeText(decodeChars("")),
                decodeText(decodeChars("")),
                decodeText(decodeChars("")),
                decodeText(decodeChars("")),
                decodeText(decodeChars("")) });
        exitMessage = decodeText(decodeChars(""));
        try {
            // Runs GetDebugConfigAction under AccessController.doPrivileged, so the read uses this
            // class's permissions rather than the caller's.
            config = AccessController.doPrivileged(new GetDebugConfigAction());
            // loadConfig must fill the flags before updateState, because the summary text is
            // derived from them.
            loadConfig();
            updateState();
        } catch (Exception exc) {
            System.err.println(decodeText(decodeChars(""))
                    + exc.toString());
            // If loading fails, only KDC output stays enabled and the configuration string is
            // discarded.
            flags.set(KDC);
            config = null;
        }
    }

    public Krb5Debug() {
        this(null);
    }

    public Krb5Debug(String prefix) {
        hexDumper = new HexDumpEncoder();
        if (prefix != null)
            this.prefix = prefix;
        else
            this.prefix = "";
    }

    /**
     * ALL and OFF are control values rather than message kinds, so messages tagged with them are
     * dropped. The printed line is prefixes[flag], then the instance prefix, a space, the thread
     * name, a space and the message. For example, with prefix "x" and thread "main",
     * "x".indexOf("main") is -1, so "main" is included. If printing throws, the shared flags are
     * emptied and the summary is rebuilt.
     */
    public void out(int flag, String message) {
        if (flag == ALL || flag == OFF)
            return;
        String threadName = Thread.currentThread().getName();
        try {
            // on(flag) is also true whenever ALL is set, so ALL enables every kind.
            if (!on(flag))
                return;
            if (prefix != null)
                message = new StringBuilder(String.valueOf(prefixes[flag]))
                        .append(prefix)
                        .append(" ")
                        .append(prefix.indexOf(threadName) <= 0 ? threadName : "")
                        .append(" ").append(message).toString();
            else
                message = new StringBuilder(String.valueOf(prefixes[flag])).append(" ")
                        .append(prefix.indexOf(threadName) <= 0 ? threadName : "").append(" ")
                        .append(message).toString();
            System.out.println(message);
            System.out.flush();
        } catch (Exception exception) {
            System.out.println(decodeText(decodeChars(""))
                    + exception.toString());
            // Replacing the shared set turns off output for every instance, not just this one.
            flags = new BitSet(FLAG_COUNT);
            updateState();
        }
    }

    /*
     * Prints a hex dump of the byte array
     */
    public void out(int flag, byte bytes[]) {
        if (flag == ALL || flag == OFF)
            return;
        String threadName = Thread.currentThread().getName();
        try {
            if (!on(flag))
                return;
            String hexDumpStr;
            // A null array prints the heading and a fixed text without the thread name, instead of
            // a dump.
            if (bytes == null) {
                if (prefix != null)
                    hexDumpStr = (new StringBuilder(String.valueOf(prefixes[flag])))
                            .append(prefix)
                            .append(decodeText(decodeChars("")))
                            .toString();
                else
                    hexDumpStr = (new StringBuilder(String.valueOf(prefixes[flag])))
                            .append(decodeText(decodeChars("")))
                            .toString();
            } else {
                // The encoder's output may span several lines; it all follows a single heading.
                hexDumpStr = hexDumper.encodeBuffer(bytes);
                if (prefix != null)
                    hexDumpStr = (new StringBuilder(String.valueOf(prefixes[flag])))
                            .append(prefix)
                            .append(" ")
                            .append(prefix.indexOf(threadName) <= 0 ? threadName : "")
                            .append(" ").append(hexDumpStr).toString();
                else
                    hexDumpStr = (new StringBuilder(String.valueOf(prefixes[flag])))
                            .append(" ")
                            .append(prefix.indexOf(threadName) <= 0 ? threadName : "").append(" ")
                            .append(hexDumpStr).toString();
            }
            System.out.println(hexDumpStr);
            System.out.flush();
        } catch (Throwable throwable) {
            // Unlike the other printing methods, this one catches any Throwable and clears the
            // flags without printing anything.
            flags = new BitSet(FLAG_COUNT);
            updateState();
        }
    }

    /**
     * The name argument is ignored; the dump goes through out(flag, bytes).
     */
    void dump(int flag, byte bytes[], String name) {
        out(flag, bytes);
    }

    /*
     * returns true if any flag is enabled
     */
    public static boolean on() {
        // Every kind flag and ALL are checked, but not OFF, so a set holding only the OFF bit (as
        // loadConfig leaves it for a null configuration) reads as off.
        return flags.get(ALL) || flags.get(KDC) || flags.get(CCACHE)
                || flags.get(CONFIG) || flags.get(EXCEPTION)
                || flags.get(CRYPTO) || flags.get(AS) || flags.get(TGS)
                || flags.get(KTAB) || flags.get(RCACHE) || flags.get(UTIL)
                || flags.get(TOOL);
    }

    /*
     * returns true if the specified flag is enabled.
     * 
     * param flag flag to check
     */
    public static boolean on(int flag) {
        // BitSet.get returns false for an index past the set's bits, so a large flag value counts
        // as off unless ALL is set.
        if (flags.get(flag) || flags.get(ALL))
            return true;
        else
            return false;
    }

    /*
     * sets a new flag
     * 
     * param flag new flag to set
     */
    public synchronized void set(int flag) {
        // OFF is never stored as a bit here; setting it empties the whole set.
        if (flag == OFF) {
            flags = new BitSet(FLAG_COUNT);
        } else {
            if (!isValidFlag(flag))
                return;
            flags.set(flag);
        }
    }

    /**
     * Accepts 1 through LAST, which includes the ALL and OFF control values.
     */
    private boolean isValidFlag(int flag) {
        if (flag < ALL || flag > LAST) {
            return false;
        } else
            return true;
    }

    /*
     * unsets the specified flag
     * 
     * param flag flag to unset
     */
    public void unset(int flag) {
        // Unsetting OFF does nothing, and unsetting ALL clears every flag rather than only the ALL
        // bit.
        if (flag == OFF)
            return;
        if (flag == ALL) {
            flags = new BitSet(FLAG_COUNT);
        } else {
            if (!isValidFlag(flag))
                return;
            flags.clear(flag);
        }
    }

    /*
     * @returns a string representing current state
     */
    @Override
    public String toString() {
        return state;
    }

    /**
     * The text is chosen in priority order: the ALL text if ALL is set, else the off text if on()
     * is false, else one piece per set kind in this fixed order.
     */
    private static synchronized void updateState() {
        String head = decodeText(decodeChars(""));
        if (flags.get(ALL))
            state = (new StringBuilder(String.valueOf(head))).append(
                    decodeText(decodeChars(""))).toString();
        else if (!on())
            state = (new StringBuilder(String.valueOf(head))).append(
                    decodeText(decodeChars(""))).toString();
        else {
            StringBuffer text = new StringBuffer(head);
            if (flags.get(KDC))
                text.append(decodeText(decodeChars("")));
            if (flags.get(CONFIG))
                text.append(decodeText(decodeChars("")));
            if (flags.get(EXCEPTION))
                text.append(decodeText(decodeChars("")));
            if (flags.get(CCACHE))
                text.append(decodeText(decodeChars("")));
            if (flags.get(AS))
                text.append(decodeText(decodeChars("")));
            if (flags.get(TGS))
                text.append(decodeText(decodeChars("")));
            if (flags.get(CRYPTO))
                text.append(decodeText(decodeChars("")));
            if (flags.get(KTAB))
                text.append(decodeText(decodeChars("")));
            if (flags.get(RCACHE))
                text.append(decodeText(decodeChars("")));
            if (flags.get(UTIL))
                text.append(decodeText(decodeChars("")));
            if (flags.get(TOOL))
                text.append(decodeText(decodeChars("")));
            // If the assembled text ends in a space, that space is replaced by ']' to close the
            // list.
            int i = text.length() - 1;
            if (text.charAt(i) == ' ')
                text.setCharAt(i, ']');
            else
                text.append("");
            state = text.toString();
        }
    }

    /**
     * Prints only exception.toString(), with no prefix or thread name; unlike the string form of
     * out, there is no early return for ALL or OFF.
     */
    public void out(int flag, Exception exception) {
        if (exception == null)
            return;
        try {
            if (!on(flag))
                return;
            System.out.println(exception.toString());
            System.out.flush();
        } catch (Exception e) {
            System.out.println(decodeText(decodeChars(""))
                    + e.toString());
            flags = new BitSet(FLAG_COUNT);
            updateState();
        }
    }

    public void exception(int flag, Exception exception) {
        if (exception == null)
            return;
        try {
            if (!on(flag))
                return;
            // The heading goes to standard output, while printStackTrace writes the trace to
            // standard error.
            String heading = prefix == null ? prefixes[flag] : (new StringBuilder(
                    String.valueOf(prefixes[flag]))).append(prefix).toString();
            System.out.println(heading);
            exception.printStackTrace();
            System.out.flush();
        } catch (Exception e) {
            System.out.println(decodeText(decodeChars(""))
                    + e.toString());
            flags = new BitSet(FLAG_COUNT);
            updateState();
        }
    }

    /**
     * With no configuration, only the OFF bit is set and the KDC default below is skipped.
     */
    private static void loadConfig() {
        if (config == null) {
            flags.set(OFF);
            return;
        }
        String token = null;
        // Tokens are processed left to right, and the two special tokens below stop the scan
        // early.
        StringTokenizer tokenizer = new StringTokenizer(config, decodeText(decodeChars("")));
        while (tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken();
            if (token.equalsIgnoreCase(decodeText(decodeChars("")))) {
                // This token discards every flag set by earlier tokens; since the set is then
                // empty, the default below turns KDC back on.
                flags = new BitSet(FLAG_COUNT);
                break;
            }
            if (token.equalsIgnoreCase(decodeText(decodeChars("")))) {
                // ALL stops parsing, so any tokens after it are ignored.
                flags.set(ALL);
                break;
            }
            if (token.equalsIgnoreCase(decodeText(decodeChars(""))))
                flags.set(KDC);
            else if (token.equalsIgnoreCase(decodeText(decodeChars(""))))
                flags.set(CCACHE);
            else if (token.equalsIgnoreCase(decodeText(decodeChars(""))))
                flags.set(AS);
            else if (token.equalsIgnoreCase(decodeText(decodeChars(""))))
                flags.set(TGS);
            else if (token.equalsIgnoreCase(decodeText(decodeChars(""))))
                flags.set(CRYPTO);
            else if (token.equalsIgnoreCase(decodeText(decodeChars("")))
                    || token.equalsIgnoreCase(decodeText(decodeChars(""))))
                flags.set(CONFIG);
            else if (token.equalsIgnoreCase(decodeText(decodeChars(""))))
                flags.set(KTAB);
            else if (token.equalsIgnoreCase(decodeText(decodeChars("")))
                    || token.equalsIgnoreCase(decodeText(decodeChars(""))))
                flags.set(EXCEPTION);
            else if (token.equalsIgnoreCase(decodeText(decodeChars(""))))
                flags.set(RCACHE);
            else if (token.equalsIgnoreCase(decodeText(decodeChars(""))))
                flags.set(UTIL);
            else if (token.equalsIgnoreCase(decodeText(decodeChars("")))
                    || token.equalsIgnoreCase(decodeText(decodeChars(""))))
                flags.set(TOOL);
            else if (!token.equalsIgnoreCase(decodeText(decodeChars(""))) && 
                    !token.equalsIgnoreCase(decodeText(decodeChars("")))
                    && !token.equalsIgnoreCase("")
                    && !token.equalsIgnoreCase(decodeText(decodeChars("")))) {
                // A token matched by none of the comparisons is skipped.
                continue;
            } else {
                // Matching any of the four texts in the last test prints the exit message and ends
                // the JVM with status 0.
                System.out.println(exitMessage);
                System.out.flush();
                System.exit(0);
            }
        }
        // Even a configuration in which no token matches still enables KDC output.
        if (flags.isEmpty())
            flags.set(KDC);
    }

    /*
     * First step of decoding an obfuscated string literal: a literal of a
     * single character carries an extra mask on that character.
     */
    private static char[] decodeChars(String encoded) {
        // Only a one-character input gets this extra mask; decodeText then applies its own
        // positional mask on top of it.
        char[] chars = encoded.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 0x30;
        return chars;
    }

    /*
     * Second step of decoding an obfuscated string literal: every character
     * is masked with a key that repeats every five characters.
     */
    private static String decodeText(char chars[]) {
        for (int k = 0; k < chars.length; k++) {
            char c = chars[k];
            byte key;
            // The key repeats every five positions: 0→54, 1→65, 2→25, 3→2, 4→48. For example,
            // index 7 gives 7 % 5 = 2, so the key is 25.
            switch (k % 5) {
            default:
                key = 48;
                break;

            case 0:
                key = 54;
                break;

            case 1:
                key = 65;
                break;

            case 2:
                key = 25;
                break;

            case 3:
                key = 2;
                break;
            }
            chars[k] = (char) (c ^ key);
        }
        String s = new String(chars);
        // Interning lets repeated results share one pooled instance.
        return s.intern();
    }

}

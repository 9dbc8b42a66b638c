/*
 * Checks a RACF results buffer and turns a failure into an IOException with a readable message.
 * checkResults reads four big-endian ints from resultsBytes (function, return code, reason code,
 * SAF code) and returns quietly when the buffer is null or the last three codes are zero.
 * Otherwise it picks a message from the strings table: first from codes common to every function,
 * then from a table for the function itself, which may replace it. It then adds the service name,
 * the function number, the alias and the user id, which zByteArrayToString converts with the code
 * page named by CodePage_Cp1047. The static initializer fills the strings table, the Debug handle
 * and the names through prepare and decode, and every method traces its entry and exit when debug
 * is non-null.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class RACFResults {
    /**
     * Raw results buffer; checkResults reads only its first 16 bytes, and a null buffer means
     * there is nothing to check.
     */
    private byte[] resultsBytes;
    /**
     * Code-page bytes of the user id, shown in the error text when non-null.
     */
    private byte[] useridBytes;
    private byte[] aliasBytes;

    /**
     * Function codes compared with the first int of the results buffer to choose a
     * function-specific message table.
     */
    private final static int functionNewRing = 7;
    private final static int functionDataPut = 8;
    private final static int functionDataRemove = 9;
    private final static int functionDataRefresh = 11;

    /**
     * Filled by the static initializer; a null handle turns off all tracing.
     */
    private static Debug debug = null;
    private static String className = null;
    private static String CodePage_Cp1047 = null;

    /**
     * Fixed table of 55 entries that the methods index by literal positions, for trace text and
     * message pieces alike.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[55];
        for (int i = 0; i < decoded.length; i++) {
            decoded[i] = decode(prepare(""));
        }
        strings = decoded;
        debug = Debug.getInstance(decode(prepare("")));
        className = decode(prepare(""));
        CodePage_Cp1047 = decode(prepare(""));
    }

    /**
     * Does nothing beyond tracing its own entry and exit.
     */
    public RACFResults() {
        if (debug != null)
            {
                debug.entry(16384L, className, strings[3]);
                debug.exit(16384L, className, strings[3]);
            }
    }

    public void checkResults()
            throws IOException {

        if (debug != null) {
            debug.entry(16384L, className, strings[30]);
        }

        // A null buffer is treated as success, so no exception is thrown.
        if (resultsBytes == null)
            {
                if (debug != null) {
                    debug.text(16384L, className, strings[30], strings[5]);
                    debug.exit(16384L, className, strings[30]);
                }
                return;
            }

        // DataInputStream reads big-endian ints, so the buffer must hold at least 16 bytes; extra
        // bytes are ignored.
        ByteArrayInputStream byteInStream = new ByteArrayInputStream(resultsBytes);
        DataInputStream dataInStream = new DataInputStream(byteInStream);

        int racfFunction = 0;
        int racfReturnCode = 0;
        int racfReasonCode = 0;
        int racfSafCode = 0;

        try {
            racfFunction = dataInStream.readInt();
            racfReturnCode = dataInStream.readInt();
            racfReasonCode = dataInStream.readInt();
            racfSafCode = dataInStream.readInt();
            dataInStream.close();

        } catch (IOException e) {
            if (debug != null) {
                debug.exception(16384L, className, strings[30], e);
            }
            throw new IOException(strings[8] + e.getMessage());
        }

        // Success depends only on the three codes; the function code is not checked here.
        if ((racfReturnCode == 0) && (racfReasonCode == 0) && (racfSafCode == 0)) {
            if (debug != null) {
                debug.text(16384L, className, strings[30], strings[45]);
                debug.exit(16384L, className, strings[30]);
            }
            return;  // everything is OK
        }

        // Joins the three codes with separator strings[43]; codes 8, 8 and 32 give "8", separator,
        // "8", separator, "32".
        String racfResults = "" + racfReturnCode + strings[43] + "" + racfReasonCode + strings[43] + "" + racfSafCode + "";
        String useridString = zByteArrayToString(useridBytes);
        String aliasString = zByteArrayToString(aliasBytes);

        // A null byte array yields an empty part; otherwise the text gets the prefix strings[52]
        // (strings[19] for the alias).
        if (useridString != null)
            {
                useridString = (strings[52] + useridString + "");
            } else
            useridString = "";

        if (aliasString != null)
            {
                aliasString = (strings[19] + aliasString + "");
            } else
            aliasString = "";

        String msg = null;
        // Default service name; only function 11 replaces it, with strings[14].
        String racfServiceName = new String(strings[22]);

        // codes shared by all functions
        if ((racfReturnCode == 4) && (racfReasonCode == 0) && (racfSafCode == 0)) {
            // Return code 4 with zero reason and SAF codes is the only shared case that is not
            // under return and reason code 8.
            msg = (new String(strings[36]));
        } else
            if ((racfReturnCode == 8) && (racfReasonCode == 8)) {
                // Under return and reason code 8, SAF codes 4 through 28 and 72 get a shared
                // message; other values leave msg null.
                switch (racfSafCode) {
                    case 4:
                        msg = (new String(strings[34]));
                        break;
                    case 8:
                        msg = (new String(strings[41]));
                        break;
                    case 12:
                        msg = (new String(strings[27]));
                        break;
                    case 16:
                        msg = (new String(strings[21]));
                        break;
                    case 20:
                        msg = (new String(strings[53]));
                        break;
                    case 24:
                        msg = (new String(strings[6]));
                        break;
                    case 28:
                        msg = (new String(strings[32]));
                        break;
                    case 72:
                        msg = (new String(strings[46]));
                        break;
                }
            }

        // Runs after the shared tables, so a matching function-specific case overwrites the shared
        // message and a non-matching one keeps it. With function 8 and codes 8, 8, 4, case 4 is
        // missing here, so strings[34] stays; with function 7 and codes 8, 8, 32, strings[20] is
        // set.
        switch (racfFunction) // find the most detailed error message in the largest scope
        {
            case functionNewRing:
                if ((racfReturnCode == 8) && (racfReasonCode == 8)) {
                    switch (racfSafCode) {
                        case 32:
                            msg = (new String(strings[20]));
                            break;
                        case 36:
                            msg = (new String(strings[16]));
                            break;
                        case 40:
                            msg = (new String(strings[13]));
                            break;
                        case 44:
                            msg = (new String(strings[26]));
                            break;
                    }
                }
                break;
            case functionDataPut:
                // Return and reason code 4 mark a separate group of SAF codes, 0 through 16, for
                // the put function.
                if ((racfReturnCode == 4) && (racfReasonCode == 4)) {
                    switch (racfSafCode) {
                        case 0:
                            msg = (new String(strings[54]));
                            break;
                        case 4:
                            msg = (new String(strings[9]));
                            break;
                        case 8:
                            msg = (new String(strings[51]));
                            break;
                        case 12:
                            msg = (new String(strings[24]));
                            break;
                        case 16:
                            msg = (new String(strings[33]));
                            break;
                    }
                } else
                    if ((racfReturnCode == 8) && (racfReasonCode == 8)) {
                        switch (racfSafCode) {
                            case 32:
                                // Functions 8 and 9 share strings[28] for SAF code 32, and
                                // strings[35] appears for code 84 here and for code 40 under
                                // function 9.
                                msg = (new String(strings[28]));
                                break;
                            case 36:
                                msg = (new String(strings[18]));
                                break;
                            case 40:
                                msg = (new String(strings[7]));
                                break;
                            case 44:
                                msg = (new String(strings[31]));
                                break;
                            case 48:
                                msg = (new String(strings[29]));
                                break;
                            case 52:
                                msg = (new String(strings[23]));
                                break;
                            case 56:
                                msg = (new String(strings[4]));
                                break;
                            case 60:
                                msg = (new String(strings[48]));
                                break;
                            case 64:
                                msg = (new String(strings[40]));
                                break;
                            case 68:
                                msg = (new String(strings[39]));
                                break;
                            case 76:
                                msg = (new String(strings[38]));
                                break;
                            case 80:
                                msg = (new String(strings[50]));
                                break;
                            case 84:
                                msg = (new String(strings[35]));
                                break;
                            case 92:
                                msg = (new String(strings[47]));
                                break;
                        }
                    }
                break;
            case functionDataRemove:
                if ((racfReturnCode == 4) && (racfReasonCode == 4)) {
                    switch (racfSafCode) {
                        case 0:
                            msg = (new String(strings[37]));
                            break;
                        case 4:
                            msg = (new String(strings[49]));
                            break;
                        case 8:
                            msg = (new String(strings[11]));
                            break;
                        case 12:
                            msg = (new String(strings[15]));
                            break;
                    }
                } else
                    if ((racfReturnCode == 8) && (racfReasonCode == 8)) {
                        switch (racfSafCode) {
                            case 32:
                                msg = (new String(strings[28]));
                                break;
                            case 36:
                                msg = (new String(strings[10]));
                                break;
                            case 40:
                                msg = (new String(strings[35]));
                                break;
                        }
                    }
                break;
            case functionDataRefresh:
                // The service name changes for function 11 even when no message below matches.
                racfServiceName = new String(strings[14]);
                if ((racfReturnCode == 4) && (racfReasonCode == 4)) {
                    if (racfSafCode == 0) {
                        msg = (new String(strings[17]));
                    }
                }
                break;
        }

        // Catches every combination no table covers, such as return code 12, or an unknown
        // function with uncommon codes.
        if (msg == null)
            {
                msg = (new String(strings[44]));
            }

        // The message is strings[12], service name, message, strings[42], function number, alias
        // part, user id part, strings[25] and the joined codes.
        msg = new String(strings[12] + racfServiceName + msg + strings[42] + "" + racfFunction + ""
                + aliasString + useridString + strings[25] + racfResults);

        if (debug != null) {
            debug.text(16384L, className, strings[30], msg);
            debug.exit(16384L, className, strings[30]);
        }

        // Reached for every nonzero code combination, so checkResults returns normally only on
        // success or a null buffer.
        throw new IOException(msg);
    }

    /**
     * Converts code-page bytes to a String using the charset name in CodePage_Cp1047; null input
     * gives null, which checkResults turns into an empty part.
     */
    public static String zByteArrayToString(byte[] byteArray)
            throws IOException {
        if (debug != null) {
            debug.entry(16384L, className, strings[1]);
        }

        String returnedString = null;

        if (byteArray == null) {
            if (debug != null) {
                debug.text(16384L, className, strings[1], strings[0]);
                debug.exit(16384L, className, strings[1]);
            }
            return null;
        }

        try {
            // The charset is looked up by name, so an unknown name raises
            // UnsupportedEncodingException, which is wrapped below.
            returnedString = new String(byteArray, CodePage_Cp1047);
        } catch (UnsupportedEncodingException e) {
            if (debug != null) {
                debug.exception(16384L, className, strings[1], e);
            }
            // Wrapped so callers handle one exception type, with the prefix strings[2].
            throw new IOException(strings[2] + e);
        }

        if (debug != null) {
            debug.exit(16384L, className, strings[1], returnedString);
        }
        return returnedString;
    }

    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        // Only when the string has fewer than two characters is its first character XORed with
        // 0x31; longer strings are returned unchanged for decode.
        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ 0x31);
        }
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its position modulo 5, then interns the
     * result.
     */
    private static String decode(char[] chars) {
        int iterations = chars.length;

        for (int i = 0; iterations > i; i++) {
            int key = 8;
            // The keys cycle 13, 84, 108, 58, 49, so index 7 uses 7 % 5 = 2, key 108; the default
            // of 8 is always replaced because i % 5 lies in 0 to 4.
            switch (i % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 58;
                    break;
                case 4:
                    key = 49;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }
}

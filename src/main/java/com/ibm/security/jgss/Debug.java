/*
 * Gates and prints debug output for several numbered categories, keeping the enabled categories as
 * bits in a per-instance BitSet. The options text is read once, in the static initializer, into
 * shared static fields. The no-argument constructor, or the other constructor given a null BitSet,
 * parses that text into bits through loadOptions. Callers then pass a category to out, which
 * prints a level label, the thread name and either the message or a hex dump, but only when on
 * reports that category or OPTS_ALL as set. Any exception while logging replaces bits with an
 * empty set, which turns off all output for that instance.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
  Utility class to control what level of debug information is displayed.
 
  If debug is turned on then a variety of information
  is printed to the standard output, depending the options specified.
*/

public class Debug 
{
    /**
     * Category numbers double as BitSet indexes and as indexes into levelNames, so they must stay
     * below size.
     */
    public static final int OPTS_ALL = 1;
    public static final int OPTS_OFF = 2;
    public static final int OPTS_CAT_APPLICATION = 3;
    public static final int OPTS_CAT_CONTEXT = 4;
    public static final int OPTS_CAT_CREDENTIAL = 5;
    public static final int OPTS_CAT_MARSHAL = 6;
    public static final int OPTS_CAT_MIC = 7;
    public static final int OPTS_CAT_PROVIDER = 8;
    public static final int OPTS_CAT_WRAP = 9;
    public static final int OPTS_CAT_UNMARSHAL = 10;
    public static final int OPTS_CAT_QOP     = 11;

    /**
     * Twelve bits, indexes 0 to 11, so OPTS_CAT_QOP is the highest usable index.
     */
    private final int size = OPTS_CAT_QOP + 1;
    private BitSet bits    = new BitSet(size);
 
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();

    
    private static String options;
    private static String exitMessage;
   
    /**
     * Built at class load by running each literal through decodeChars and then decodeString; code
     * elsewhere refers to entries only by index.
     */
    private static final String strings[] = { 
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")) };

    /**
     * Indexed directly by the level passed to out, so there is one entry for each index 0 to 11.
     */
    private static final String levelNames[] = { 
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")) };

    /**
     * Constructor 
     *
     * stores the debug options
     */

    public Debug() 
    {
        try {
            loadOptions();
	} catch (Exception e) {
	    // A failed parse leaves the instance with no categories enabled instead of letting the
	    // exception escape.
	    System.out.println(strings[25] + e.toString());
	    bits = new BitSet(size);
	}
    }

    public Debug(BitSet bits)
    {
	try {
            // A caller-supplied BitSet is used as given, shared rather than copied, and the
            // options text is not read.
            if (bits != null)
		this.bits = bits;
	    else
		loadOptions();
	} catch (Exception e) {
	    System.out.println(strings[37] + e.toString());
	    bits = new BitSet(size);
	}
    }
    
    /**
     * Logs the message 
     *
     * @param   level  debug options
     * @param   message   message to be printed out 
     */

    public void out(int level, String message) 
    {
	String nameTag = Thread.currentThread().getName();
	/* 
	   Debugging  not allowed for these options
	 */

	if ( (level == OPTS_ALL) || (level == OPTS_OFF) )
	    return;

	try {

	    /*
	      Is debug turned on
	    */

	    if ( on(level) == false )
		return;    

	    // The thread name is left out only when it appears after the first character of the
	    // message. For example, with thread "main", "in main loop" skips the tag, but "main loop"
	    // has indexOf 0 and still gets it.
	    System.out.println(levelNames[level] + " " + 
			       ((message.indexOf(nameTag)>0)?"":nameTag) + " " + message);
	    System.out.flush();
	    
	} catch (Exception e) {
	    // A null message, or a level too large for levelNames while OPTS_ALL is set, ends up here
	    // and disables this instance's debugging.
	    System.out.println(strings[23] + e.toString());
	    bits = new BitSet(size);
	}
	
    }

    /**
     * @param   level  debug options
     * @param   bytes  bytes to be converted into a hex dump.
     */

    public void out(int level, byte[] bytes) 
    {
        String nameTag = Thread.currentThread().getName();
        /* 
           Debugging  not allowed for these options
        */

	if ( (level == OPTS_ALL) || (level == OPTS_OFF) )
	    return;

        try {

            /*
              Is debug turned on
            */

            if ( on(level) == false )
                return;    


            if (bytes == null) {
		// A null array prints only the label and a fixed suffix, with no thread name.
		System.out.println(levelNames[level] + strings[24]);
		System.out.flush();
                return;
            }

            String bufferString = hexEncoder.encodeBuffer(bytes);
            

            System.out.println(levelNames[level] + " " + 
			       nameTag +  " " + 
			       bufferString);
	    System.out.flush();
            
        } catch (Throwable t) { 
	    // Unlike the String variant, failures here print nothing before clearing all bits.
	    bits = new BitSet(size);
	}
        
    }

    /**
     * @param   level  debug options
     * @param   bytes  bytes to be converted into a hex dump.
     */

    void logBytes(int level, byte[] bytes, String name) 
    {
	// Delegates to the byte-array out, so the name argument does not appear in the output.
	out(level, bytes);
    }

    /**
     * Returns true if any debugging is on
     *
     * @return  True if debug is on.
     */


    public boolean on()
    {
	// Bits 0 and OPTS_OFF are not tested, so setting only those still reports debugging as off.
	return ( (bits.get(OPTS_ALL) == true) || 
		 (bits.get(OPTS_CAT_APPLICATION) == true) || 
		 (bits.get(OPTS_CAT_CONTEXT) == true)     || 
		 (bits.get(OPTS_CAT_CREDENTIAL) == true)  || 
		 (bits.get(OPTS_CAT_MARSHAL) == true)     || 
		 (bits.get(OPTS_CAT_MIC) == true)         || 
		 (bits.get(OPTS_CAT_PROVIDER)==true)      || 
		 (bits.get(OPTS_CAT_WRAP) == true)        || 
		 (bits.get(OPTS_CAT_UNMARSHAL)==true)  || 
		 (bits.get(OPTS_CAT_QOP) == true) );
    }

    /**
     * Returns true if the option is on
     *
     * @param   option  component option to be tested for .
     * @return  True is specified option is on.
     */

    public boolean on(int option)
    {
        // OPTS_ALL enables every category, so on(OPTS_CAT_MIC) is true when either bit 7 or bit 1
        // is set.
        return ( ( bits.get(option) == true ) || ( bits.get(Debug.OPTS_ALL) == true ) );
    }

    /* 
       Turn the debug option on
     */
    
    public void set(int option)
    {
        if( option == OPTS_OFF ) {
            // Switching off replaces the whole set, which also drops OPTS_ALL.
            bits = new BitSet(size);
            return;
        }
	bits.set(option);
    }

    /**
     * Disables the option 
     * @param   option  option to be turned off
     */
    
    public void unset(int option)
    {
        // OPTS_OFF is never stored as a bit, so there is nothing to clear.
        if( option == OPTS_OFF )
            return;
        
	if ( option == OPTS_ALL ) {
            // Clearing OPTS_ALL also clears every individual category, not just bit 1.
            bits = new BitSet(size);
	} else {
	    bits.clear(option);
	}
    }

    /**
     * Prints information about the debug options to a string
     * @return  string object containing the debug options
     */
    
    public String toString()
    {
        // OPTS_ALL and the all-off case each return a single localized phrase. Otherwise, one
        // fixed string per enabled category is appended in a set order that differs from the
        // numeric order.
        String output  = getClass().getName()+"";
	if ( bits.get(OPTS_ALL) ) {
	    PropertyResource properties = PropertyResource.getGeneralInstance();
	    output += properties.getString(strings[36]) +""; 
	    return output;
	}
        if ( !on() ) {
	    PropertyResource properties = PropertyResource.getGeneralInstance();
	    output +=  properties.getString(strings[30]) +""; 
	    return output;
	}

	if ( bits.get(OPTS_CAT_APPLICATION) )
	    output += strings[35]; 
	
	if ( bits.get(OPTS_CAT_CONTEXT) )
	    output += strings[27]; 
	
	if ( bits.get(OPTS_CAT_CREDENTIAL) )
	    output += strings[29]; 
	
	if ( bits.get(OPTS_CAT_MARSHAL) )
	    output += strings[32]; 
	
	if ( bits.get(OPTS_CAT_MIC) )
	    output += strings[34]; 
	
	if ( bits.get(OPTS_CAT_PROVIDER) )
	    output += strings[31]; 
	
	if ( bits.get(OPTS_CAT_WRAP) )
	    output += strings[33]; 
	
	if ( bits.get(OPTS_CAT_UNMARSHAL) )
	    output += strings[26]; 
	
	if ( bits.get(OPTS_CAT_QOP) )
	    output += strings[28]; 
	
	output  +="";
	return output;

    }

    /**
     * Parses the debug options into the option bits
     * 
     */
    
    private void loadOptions()
    {
        // With no options text at all, only the application category is enabled.
        if( options == null ) {
	    bits.set(OPTS_CAT_APPLICATION);
	    return;
	}

        // Tokens are split on any of the characters in strings[6] and matched without regard to
        // case, and each token is checked against the tests below in order.
        StringTokenizer t = new StringTokenizer(options,strings[6]); 
        
        while ( t.hasMoreTokens() ) {
            String token = t.nextToken();
            if ( token.equalsIgnoreCase(strings[7]))
            {
                // The off token discards bits set by earlier tokens and stops parsing. Because it
                // returns before the default below, the set stays empty.
                bits = new BitSet(size);
                return;
            }
            if ( token.equalsIgnoreCase(strings[15]) )
            {
                // The all token stops parsing but keeps any categories set by earlier tokens.
                bits.set(OPTS_ALL);
                return;
            }
	    if ( token.equalsIgnoreCase(strings[22]) ||
                 token.equalsIgnoreCase(strings[19])) {
		bits.set(OPTS_CAT_APPLICATION);
                continue;
            }
            if ( token.equalsIgnoreCase(strings[8]) ||
		 token.equalsIgnoreCase(strings[3])   ){  
                bits.set(OPTS_CAT_CONTEXT);
                continue;
            }
            if (token.equalsIgnoreCase(strings[2])) {
                bits.set(OPTS_CAT_WRAP);
                continue;
            }
            if (token.equalsIgnoreCase(strings[20])) {
                bits.set(OPTS_CAT_MIC);
                continue;
            }
            if ( token.equalsIgnoreCase(strings[9]) ||
		 token.equalsIgnoreCase(strings[16])   ) {
                bits.set(OPTS_CAT_MARSHAL);
                continue;
            }
            if ( token.equalsIgnoreCase(strings[1])||
		 token.equalsIgnoreCase(strings[11]) ) {
                bits.set(OPTS_CAT_UNMARSHAL);
                continue;
            }
            if ( token.equalsIgnoreCase(strings[0]) ||
                 token.equalsIgnoreCase(strings[18]) ||
                 token.equalsIgnoreCase(strings[14]) ||
                 token.equalsIgnoreCase(strings[13]) ) {
                bits.set(OPTS_CAT_PROVIDER);
                continue;
            }
            if ( token.equalsIgnoreCase(strings[10]) ||
                 token.equalsIgnoreCase(strings[21]) ||
                 token.equalsIgnoreCase(strings[17]) ||
		 token.equalsIgnoreCase(strings[4]) ) {
                bits.set(OPTS_CAT_CREDENTIAL);
                continue;
            }
	    if ( token.equalsIgnoreCase(strings[5]) ) {
                bits.set(OPTS_CAT_QOP);
                continue;
            }
	    if ( token.equalsIgnoreCase(strings[12]) ) {
                // This token prints the shared exit message and terminates the JVM with status 1.
                System.out.println(exitMessage);
		System.out.flush();		     
		System.exit(1);
		continue;
            }
        }
	// Tokens that match nothing are ignored, so text made only of unknown tokens falls back to the
	// application category.
	if( bits.isEmpty() )
	    bits.set(OPTS_CAT_APPLICATION);
    }

    static { 
            try {
                // Runs once per class load; every instance parses this same text.
                options = AccessController.doPrivileged( new GetDebugOptionsAction() );
            } catch (Exception e) {
                System.err.println(decodeString(decodeChars(""))+e.toString());
                // If reading fails, instances fall back to the application-only default.
                options = null;
            }
            
            exitMessage =decodeString(decodeChars(""));
            // equalsIgnoreCase returns false for a null argument, so no message prints when
            // reading failed.
            if ( decodeString(decodeChars("")).equalsIgnoreCase(options)) 
                System.out.println(decodeString(decodeChars(""))); 
    }

	/* Only a single-character string gets its first character flipped */
	private static char[] decodeChars(String encoded) {
		// Only a one-character input is altered, by flipping bit 0x40 of that character; longer
		// inputs pass through unchanged.
		char[] chars = encoded.toCharArray();
		if (chars.length != 1) {
			return chars;
		}
		chars[0] ^= 0x40;
		return chars;
	}

	private static String decodeString(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			// Each character is XORed with a key chosen by its position modulo 5, cycling 4, 113,
			// 31, 42, 64; for example, index 7 gives 7 % 5 = 2 and key 31. Applying the same XOR
			// again restores the input.
			switch (i % 5) {
			case 0:
				key = 4;
				break;
			case 1:
				key = 113;
				break;
			case 2:
				key = 31;
				break;
			case 3:
				key = 42;
				break;
			default:
				key = 64;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning lets equal decoded strings share one instance.
		return new String(chars).intern();
	}
}

package com.ibm.security.auth.callback;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.util.Password;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * A <code>Krb5CallbackHandler</code> is a <code>CallbackHandler</code>
 * that prompts on the console for a name, a password and text input,
 * and prints text output messages with a localized prefix chosen by
 * the message type.
 *
 * <p> The name callback is used to retrieve the principal's name.
 *
 * <p> The password callback is used to retrieve the principal's
 * password.
*/

public class Krb5CallbackHandler implements CallbackHandler {

    /**
     * Handle the callback for Kerberos prompt
     *
     * @param callbacks an array of <code>Callback</code> objects which 
     * contains handles the message displayed.
     *
     * @exception java.io.IOException if an input or output error occurs. 
     *
     */
    public void handle(Callback[] callbacks) throws IOException,
	UnsupportedCallbackException {

	if (callbacks == null)
	    return;

        NameCallback nameCB = null;
        PasswordCallback passCB = null;
        TextInputCallback textCB = null;
	PropertyResource properties = PropertyResource.getGeneralInstance();

        for (int i = 0; i < callbacks.length; ++i) {
            if (callbacks[i] instanceof NameCallback) {
                nameCB = (NameCallback)callbacks[i];
            } else if (callbacks[i] instanceof PasswordCallback) {
                passCB = (PasswordCallback)callbacks[i];
            } else if (callbacks[i] instanceof TextInputCallback) {
                textCB = (TextInputCallback)callbacks[i];
            } else if (callbacks[i] instanceof TextOutputCallback) {

                TextOutputCallback textCallback =
                    (TextOutputCallback) callbacks[i];

                String prefixKey = "";

                switch (textCallback.getMessageType()) {
                case TextOutputCallback.INFORMATION:
                    prefixKey = properties.getString(RESOURCE_KEYS[3]);
                    break;
                case TextOutputCallback.WARNING:
                    prefixKey = properties.getString(RESOURCE_KEYS[1]);
                    break;
                case TextOutputCallback.ERROR:
                    prefixKey = properties.getString(RESOURCE_KEYS[0]);
                    break;
                default:
                    prefixKey = properties.getString(RESOURCE_KEYS[2]);
                }
                
                String prefix = properties.getString(prefixKey);

                System.out.println(prefix + " " +
                                   textCallback.getMessage() + "\n");
	       System.out.flush();
            } else {

                throw new UnsupportedCallbackException
                    (callbacks[i]);
            }
        }

        if (nameCB != null) {
	    System.err.print(nameCB.getPrompt());
	    System.err.flush();
            BufferedReader in = new BufferedReader
		(new InputStreamReader(System.in));
            nameCB.setName(in.readLine());
        }

        if (passCB != null) {
	    System.err.print(passCB.getPrompt());
	    System.err.flush();

	    char[] result = Password.readPassword(System.in);
	    if (result != null) 
		passCB.setPassword(result);

        }

        if (textCB != null) {
	    System.err.print(textCB.getPrompt());
	    System.err.flush();
            BufferedReader in
                = new BufferedReader
                (new InputStreamReader(System.in));
            textCB.setText(in.readLine());
        }
    }

    /* XOR key for the encoded resource keys below */
    private static final int[] KEY = { 46, 33, 77, 97, 62 };

    private static final String[] RESOURCE_KEYS = {
	decode(""),
	decode(""),
	decode(""),
	decode("")
    };

    private static String decode(String encoded) {
	char[] chars = encoded.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    chars[i] = (char) (chars[i] ^ KEY[i % 5]);
	}
	return new String(chars).intern();
    }
}

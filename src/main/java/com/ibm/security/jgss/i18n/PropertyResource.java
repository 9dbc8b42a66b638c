/*
 * The single instance is created on first use and then shared. getString turns a missing key into
 * the key itself, so a missing translation shows its key rather than failing.
 */
package com.ibm.security.jgss.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the localized texts of the GSS and Kerberos classes in the
 * general resource bundle (com/ibm/security/jgss/i18n/General.properties).
 */
public class PropertyResource {

    private static final String GENERAL = "com.ibm.security.jgss.i18n.General";

    private static PropertyResource general;

    private final ResourceBundle bundle;

    private PropertyResource(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Returns the instance for the general resource bundle.
     */
    public static synchronized PropertyResource getGeneralInstance() {
        // Synchronization ensures that concurrent first calls create only one instance. If the
        // bundle cannot be found, getBundle throws MissingResourceException and general stays
        // null, so a later call tries again.
        if (general == null)
            general = new PropertyResource(ResourceBundle.getBundle(GENERAL));
        return general;
    }

    /**
     * Returns the text stored under the key, or the key itself when the
     * bundle holds no text for it.
     */
    public String getString(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}

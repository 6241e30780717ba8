package br.com.jalnomex.lyria.config;

import java.util.ResourceBundle;

/**
 * Labels shown to the user, from the bundle lyria/language.properties.
 */
public class LyriaLanguage {

    /**
     * Loaded once, when the class is initialised; a missing bundle makes every use of the class
     * fail.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("lyria.language");

    /**
     * An unknown key throws MissingResourceException rather than returning null.
     */
    public static String getString(String key) {
        return BUNDLE.getString(key);
    }
}

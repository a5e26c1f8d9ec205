/*
 * Turns a billing response code into a "code:text" string for logs and error messages.
 */
package net.norderio.androidapps.inappbilling;

/**
 * In-app billing helpers.
 */
public class IabHelper {

    /**
     * Texts of the billing service's response codes, indexed by code.
     */
    private static final String[] RESPONSE_DESCRIPTIONS = {
            "OK", "User canceled", "Service unavailable", "Billing unavailable", "Item unavailable",
            "Developer error", "Error", "Item already owned", "Item not owned"};

    public static String getResponseDesc(int code) {
        // The bounds check covers both negative and too-large codes: 7 gives "7:Item already
        // owned", while 9 gives "9:Unknown" and -1 gives "-1:Unknown".
        if (code >= 0 && code < RESPONSE_DESCRIPTIONS.length)
            return code + ":" + RESPONSE_DESCRIPTIONS[code];
        return code + ":Unknown";
    }
}

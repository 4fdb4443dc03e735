package com.jaltatec.pub.util;

import java.util.regex.Pattern;

/**
 * Stand-in for the host application server's string helpers.
 */
public final class StringFunction {

    private StringFunction() {
    }

    /**
     * Splits text on symbol, taken literally.
     */
    public static String[] convertFromStringToStringArrayBySymbolNO(String text, String symbol) {
        if (text == null) {
            return null;
        }
        return text.split(Pattern.quote(symbol));
    }
}

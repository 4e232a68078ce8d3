package org.belterio.ncsu.toxpi.utils;

import java.util.Locale;

public class Utility
{

    /**
     * The number as SVG text, with a dot and 3 decimals whatever the locale: 1.5 gives "1.500".
     */
    public static String sf(double x)
    {
        // Locale.ROOT keeps a decimal comma out of SVG numbers.
        return String.format(Locale.ROOT, "%.3f", x);
    }

}

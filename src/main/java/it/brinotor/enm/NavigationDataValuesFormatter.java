package it.brinotor.enm;

import java.util.Locale;

/**
 * Formats the values shown by the route consoles.
 */
public class NavigationDataValuesFormatter {

    /**
     * @param seconds a duration in seconds
     * @return the duration as hours and minutes, "h:mm"
     */
    public static String parseTimeValue(float seconds) {
        int minutes = Math.round(seconds / 60f);
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
    }
}

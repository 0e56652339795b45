/*
 * Accepts an edit only when the whole resulting text parses as an integer inside the range, bounds
 * included and given in either order.
 */
package com.seldetra.socksserverultimate;

import android.text.InputFilter;
import android.text.Spanned;

public final class NumberRangeFilter implements InputFilter {
    private int minValue;
    private int maxValue;

    public NumberRangeFilter(int min, int max) {
        minValue = min;
        maxValue = max;
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // The text as it will read: the source replaces dest's dstart..dend (a deletion checks dest as it is)
            String text = source.length() == 0 ? dest.toString()
                    : new StringBuilder(dest).replace(dstart, dend, source.subSequence(start, end).toString()).toString();
            // For example, with range 1..65535 and "6553" in the field, typing "6" gives 65536,
            // which is out of range. Digits too long for an int make parseInt throw and are
            // rejected too.
            int value = Integer.parseInt(text);

            // Handle both ascending (min < max) and descending (max < min) ranges
            boolean inRange;
            if (maxValue > minValue) {
                inRange = value >= minValue && value <= maxValue;
            } else {
                inRange = value >= maxValue && value <= minValue;
            }

            if (inRange) {
                return null; // Accept the input
            }
        } catch (NumberFormatException e) {
            // Reject non-numeric input
        }
        // Returning "" drops the new characters, while the null above keeps them as typed.
        return "";
    }
}

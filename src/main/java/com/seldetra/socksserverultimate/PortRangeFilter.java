package com.seldetra.socksserverultimate;

import android.text.InputFilter;
import android.text.Spanned;

public final class PortRangeFilter implements InputFilter {
    private int minValue;
    private int maxValue;

    public PortRangeFilter(int minPort, int maxPort) {
        minValue = minPort;
        maxValue = maxPort;
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            int port = Integer.parseInt(new StringBuilder(String.valueOf(dest.toString())).append(source.toString()).toString());

            // Handle both ascending (min < max) and descending (max < min) port ranges
            boolean inRange;
            if (maxValue > minValue) {
                inRange = port >= minValue && port <= maxValue;
            } else {
                inRange = port >= maxValue && port <= minValue;
            }

            if (inRange) {
                return null; // Accept the input
            }
        } catch (NumberFormatException e) {
            // Reject non-numeric input
        }
        return "";
    }
}

package net.solvetro.greatstorage.client.gui;

public final class DisplayUtil {

    /** Values >= 2^62 - 1 are treated as the "infinity" sentinel. */
    private static final long INFINITY_THRESHOLD = 4_611_686_018_427_387_903L;

    private DisplayUtil() {}

    /**
     * Formats a raw count for tight UI spaces.
     * Examples: {@code "847"}, {@code "1.2K"}, {@code "420K"}, {@code "1.3M"}, {@code "5B"}.
     * Large values are abbreviated to stay short.
     */
    public static String formatCount(long count) {
        if (count >= INFINITY_THRESHOLD) return "∞";
        if (count >= 1_000_000_000L)     return (count / 1_000_000_000L) + "B";
        if (count >= 100_000_000L)       return (count / 1_000_000L) + "M";
        if (count >= 1_000_000L)         return String.format("%.1fM", count / 1_000_000.0);
        if (count >= 100_000L)           return (count / 1_000L) + "K";
        if (count >= 1_000L)             return String.format("%.1fK", count / 1_000.0);
        return String.valueOf(count);
    }

    /**
     * Formats a fluid amount in mB for tight UI spaces.
     * Abbreviates to one decimal with K/M, no " mB" suffix.
     */
    public static String formatMB(long mB) {
        if (mB >= INFINITY_THRESHOLD) return "∞";
        if (mB >= 1_000_000L)         return String.format("%.1fM", mB / 1_000_000.0);
        if (mB >= 1_000L)             return String.format("%.1fK", mB / 1_000.0);
        return String.valueOf(mB);
    }

    /**
     * Formats a count for item tooltips — full number with locale separators and "∞" for
     * infinity. Examples: {@code "1,234,567"}, {@code "∞"}.
     */
    public static String formatTooltipCount(long count) {
        if (count >= INFINITY_THRESHOLD) return "∞";
        return String.format("%,d", count);
    }

    /**
     * Formats a fluid amount for fluid tooltips — full number with locale separators, " mB"
     * suffix, and "∞ mB" for infinity. Examples: {@code "12,345,678 mB"}, {@code "∞ mB"}.
     */
    public static String formatTooltipMB(long mB) {
        if (mB >= INFINITY_THRESHOLD) return "∞ mB";
        return String.format("%,d mB", mB);
    }
}

// Stand-in for the MiviVia SDK: a duration in words, e.g. "1 minute, 3 seconds".
package io.miviVia.utils;

public final class TimeAgo {
    private static final long[] UNIT_MILLIS = {86_400_000L, 3_600_000L, 60_000L, 1_000L, 1L};
    private static final String[] UNIT_NAMES = {"day", "hour", "minute", "second", "millisecond"};
    private static final String[] UNIT_SHORT = {"d", "h", "m", "s", "ms"};

    private TimeAgo() {
    }

    /**
     * @param millis      the duration in milliseconds
     * @param maxUnits    at most this many non-zero units, largest first
     * @param abbreviate  short unit names ("1m 3s") instead of words
     * @param appendAgo   adds " ago"
     */
    public static String toRelative(long millis, int maxUnits, boolean abbreviate, boolean appendAgo) {
        long rest = Math.abs(millis);
        StringBuilder sb = new StringBuilder();
        int used = 0;
        for (int i = 0; i < UNIT_MILLIS.length && used < maxUnits; i++) {
            long amount = rest / UNIT_MILLIS[i];
            if (amount > 0) {
                rest -= amount * UNIT_MILLIS[i];
                if (sb.length() > 0) {
                    sb.append(abbreviate ? " " : ", ");
                }
                if (abbreviate) {
                    sb.append(amount).append(UNIT_SHORT[i]);
                } else {
                    sb.append(amount).append(' ').append(UNIT_NAMES[i]).append(amount == 1 ? "" : "s");
                }
                used++;
            }
        }
        if (sb.length() == 0) {
            sb.append(abbreviate ? "0ms" : "0 milliseconds");
        }
        if (appendAgo) {
            sb.append(" ago");
        }
        return sb.toString();
    }
}

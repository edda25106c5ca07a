// Stand-in for the MiviVia SDK: password strength from its length and character classes.
package io.miviVia.security;

public class PasswordAnalysis {
    private static final double GUESSES_PER_SECOND = 1e10;

    private final int score;
    private final String timeToHackString;

    /**
     * The search space is (size of the character classes used) ^ length, tried at ten billion
     * guesses a second, half of it on average. Score: 0 under a day, 1 under a year, 2 under a
     * century, 3 beyond.
     */
    public PasswordAnalysis(String password) {
        boolean lower = false, upper = false, digit = false, other = false;
        for (char c : password.toCharArray()) {
            if (Character.isLowerCase(c)) lower = true;
            else if (Character.isUpperCase(c)) upper = true;
            else if (Character.isDigit(c)) digit = true;
            else other = true;
        }
        int alphabet = (lower ? 26 : 0) + (upper ? 26 : 0) + (digit ? 10 : 0) + (other ? 33 : 0);
        double log10Seconds = password.isEmpty() ? Double.NEGATIVE_INFINITY
                : password.length() * Math.log10(alphabet) - Math.log10(2 * GUESSES_PER_SECOND);
        double day = Math.log10(86_400), year = Math.log10(31_557_600), century = Math.log10(3_155_760_000L);
        if (log10Seconds < day) score = 0;
        else if (log10Seconds < year) score = 1;
        else if (log10Seconds < century) score = 2;
        else score = 3;
        timeToHackString = describe(log10Seconds);
    }

    private static String describe(double log10Seconds) {
        if (log10Seconds < 0) return "less than a second";
        double seconds = Math.pow(10, log10Seconds);
        String[] names = {"seconds", "minutes", "hours", "days", "years", "centuries"};
        double[] sizes = {1, 60, 3600, 86_400, 31_557_600, 3_155_760_000.0};
        for (int i = names.length - 1; i >= 0; i--) {
            if (seconds >= sizes[i]) {
                double amount = seconds / sizes[i];
                if (i == names.length - 1 && amount >= 1000) {
                    return "more than a thousand centuries";
                }
                return Math.round(amount) + " " + names[i];
            }
        }
        return "less than a second";
    }

    /** 0 (weak) to 3 (strong). */
    public int getScore() {
        return score;
    }

    public String getTimeToHackString() {
        return timeToHackString;
    }
}

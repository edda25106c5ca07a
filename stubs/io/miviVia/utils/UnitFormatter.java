// Stand-in for the MiviVia SDK: numbers with SI (k, M, G...) or IEC (Ki, Mi, Gi...) prefixes.
package io.miviVia.utils;

import java.text.DecimalFormat;

public final class UnitFormatter {
    private static final String[] SI_PREFIXES = {"", "k", "M", "G", "T", "P", "E"};
    private static final String[] IEC_PREFIXES = {"", "Ki", "Mi", "Gi", "Ti", "Pi", "Ei"};

    private UnitFormatter() {
    }

    public static String formatAsUnit(long value, UnitSystem unitSystem, String unit) {
        return formatAsUnit(value, unitSystem, unit, new DecimalFormat("0.##"));
    }

    /** For example 1536 with IEC and "B" gives "1.5 KiB"; 2500 with SI and " bps" gives "2.5 kbps". */
    public static String formatAsUnit(long value, UnitSystem unitSystem, String unit, DecimalFormat decimalFormat) {
        double base = unitSystem == UnitSystem.IEC ? 1024.0 : 1000.0;
        String[] prefixes = unitSystem == UnitSystem.IEC ? IEC_PREFIXES : SI_PREFIXES;
        double scaled = Math.abs((double) value);
        int index = 0;
        while (scaled >= base && index < prefixes.length - 1) {
            scaled /= base;
            index++;
        }
        String number = decimalFormat.format(value < 0 ? -scaled : scaled);
        String suffix = prefixes[index] + (unit == null ? "" : unit.strip());
        return suffix.isEmpty() ? number : number + " " + suffix;
    }
}

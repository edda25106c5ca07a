// Stand-in for the MiviVia SDK: unit systems: SI (powers of 1000) and IEC (powers of 1024).
package io.miviVia.utils;

public enum UnitSystem {
    SI, IEC
}

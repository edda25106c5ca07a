// Stand-in for the MiviVia SDK: a double that can be updated atomically.
package io.miviVia.utils;

import java.util.concurrent.atomic.AtomicLong;

public class AtomicDouble {
    private final AtomicLong bits;

    public AtomicDouble(double initialValue) {
        bits = new AtomicLong(Double.doubleToLongBits(initialValue));
    }

    public double get() {
        return Double.longBitsToDouble(bits.get());
    }

    public void set(double value) {
        bits.set(Double.doubleToLongBits(value));
    }

    public double addAndGet(double delta) {
        while (true) {
            long current = bits.get();
            double next = Double.longBitsToDouble(current) + delta;
            if (bits.compareAndSet(current, Double.doubleToLongBits(next))) {
                return next;
            }
        }
    }
}

/*
 * Adds an application type and features to the MiviVia singleton by fetching two of its private
 * set fields through reflection and adding to those very sets in place, so later reads of the
 * singleton see them.
 */
package io.miviVia;

import io.miviVia.subscription.ApplicationType;
import io.miviVia.subscription.SubscriptionFeature;

import java.lang.reflect.Field;
import java.util.Set;

/**
 * Test code only: puts a subscription into the SDK stand-in, whose billing otherwise answers
 * unpaid.
 */
public final class TestSubscriptions {
    private TestSubscriptions() {
    }

    public static void subscribe(ApplicationType applicationType, SubscriptionFeature... features) {
        privateSet("subscriptions").add(applicationType);
        // Set.of throws if the features repeat or include null, so each feature may be given only
        // once.
        privateSet("subscribedFeatures").addAll(Set.of(features));
    }

    @SuppressWarnings("unchecked")
    private static <T> Set<T> privateSet(String name) {
        try {
            // getDeclaredField finds only fields declared on MiviVia itself, not inherited ones.
            Field field = MiviVia.class.getDeclaredField(name);
            field.setAccessible(true);
            return (Set<T>) field.get(MiviVia.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

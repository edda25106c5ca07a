// Stand-in for the MiviVia SDK: the subscription features.
package io.miviVia.subscription;

public enum SubscriptionFeature {
    twoFactorAuthentication
}

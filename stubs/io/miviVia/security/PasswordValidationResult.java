// Stand-in for the MiviVia SDK: the outcome of a password check.
package io.miviVia.security;

public enum PasswordValidationResult {
    pass, badPassword, notInitialized;

    public static boolean isPass(PasswordValidationResult result) {
        return result == pass;
    }
}

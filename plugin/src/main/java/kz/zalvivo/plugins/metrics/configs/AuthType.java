/*
 * Lists the authentication schemes, of which login-password is the only one, with array and
 * exact-name lookups.
 */
package kz.zalvivo.plugins.metrics.configs;

public enum AuthType {
    
    LOGIN_PASSWORD;

    public static AuthType[] all() {
        return AuthType.values().clone();
    }

    public static AuthType byName(String name) {
        return Enum.valueOf(AuthType.class, name);
    }

}

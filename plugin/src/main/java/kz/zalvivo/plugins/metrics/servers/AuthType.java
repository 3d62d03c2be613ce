/*
 * Lists the authentication kinds a server config can report; only LOGIN_PASSWORD exists.
 */
package kz.zalvivo.plugins.metrics.servers;

public enum AuthType {
    LOGIN_PASSWORD
}

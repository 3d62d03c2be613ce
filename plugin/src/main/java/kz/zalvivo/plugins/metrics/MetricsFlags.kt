/*
 * Exposes one compile-time boolean constant, set to false.
 */
package kz.zalvivo.plugins.metrics

object MetricsFlags {
    /**
     * Being const, its value is inlined wherever it is read.
     */
    const val enabled = false
}

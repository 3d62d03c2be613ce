package kz.zalvivo.plugins.metrics.models.enums;

/**
 * Project status in IDE
 */
public enum ProjectStatus {
    /**
     * Jackson sends these by constant name, so renaming one changes the value sent.
     */
    ACTIVE, INACTIVE, ISSUES
}

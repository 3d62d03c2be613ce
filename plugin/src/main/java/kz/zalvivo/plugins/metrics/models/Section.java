/*
 * Holds tags as a string-to-string map; no accessors are declared here.
 */
package kz.zalvivo.plugins.metrics.models;

import java.util.Map;

public class Section {

  private Map<String, String> tags;
}

// Stand-in for the IntelliJ Platform host API: only the members this plugin calls, with plain behaviour.
package com.intellij.standin;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.openapi.extensions.PluginId;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.net.URL;
import java.util.*;

/**
 * A plugin's {@code META-INF/plugin.xml}, reduced to what the stand-in IDE uses: id, name,
 * version, the {@code com.intellij} extensions {@code postStartupActivity} and
 * {@code errorHandler}, {@code <actions>}, {@code <applicationListeners>} and {@code <projectListeners>}.
 */
public final class PluginXml implements IdeaPluginDescriptor {
    public record Action(String id, String className, String text, String groupId) {}
    public record Listener(String className, String topic) {}

    public final List<String> startupActivities = new ArrayList<>();
    public final List<String> errorHandlers = new ArrayList<>();
    public final List<Action> actions = new ArrayList<>();
    public final List<Listener> applicationListeners = new ArrayList<>();
    public final List<Listener> projectListeners = new ArrayList<>();
    private final PluginId id;
    private final String name;
    private final String version;

    private PluginXml(Element root) {
        name = text(root, "name");
        version = text(root, "version");
        String idText = text(root, "id");
        // Without an id, the name is used as the id; with neither, String.valueOf makes the id the
        // text "null".
        id = PluginId.getId(idText != null ? idText : String.valueOf(name));
        for (Element extensions : children(root, "extensions")) {
            if (!"com.intellij".equals(extensions.getAttribute("defaultExtensionNs"))) {
                continue;
            }
            children(extensions, "postStartupActivity").forEach(e -> startupActivities.add(e.getAttribute("implementation")));
            children(extensions, "errorHandler").forEach(e -> errorHandlers.add(e.getAttribute("implementation")));
        }
        for (Element group : children(root, "actions")) {
            // getElementsByTagName finds actions at any depth, so actions nested in groups are
            // kept, but the groups themselves are not.
            var nodes = group.getElementsByTagName("action");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element action = (Element) nodes.item(i);
                List<Element> addTo = children(action, "add-to-group");
                // Only the first add-to-group counts, unlike IntelliJ, which adds the action to
                // every group it names.
                actions.add(new Action(action.getAttribute("id"), action.getAttribute("class"), action.getAttribute("text"),
                        addTo.isEmpty() ? "" : addTo.get(0).getAttribute("group-id")));
            }
        }
        for (Element listeners : children(root, "applicationListeners")) {
            children(listeners, "listener").forEach(e -> applicationListeners.add(new Listener(e.getAttribute("class"), e.getAttribute("topic"))));
        }
        for (Element listeners : children(root, "projectListeners")) {
            children(listeners, "listener").forEach(e -> projectListeners.add(new Listener(e.getAttribute("class"), e.getAttribute("topic"))));
        }
    }

    /** Every {@code META-INF/plugin.xml} the class loader sees. */
    public static List<PluginXml> findAll(ClassLoader loader) {
        List<PluginXml> plugins = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources("META-INF/plugin.xml"))) {
                plugins.add(parse(url));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read META-INF/plugin.xml", e);
        }
        return plugins;
    }

    public static PluginXml parse(URL url) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // The DTD named by a DOCTYPE is not fetched, so parsing reads only the plugin.xml stream.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        try (InputStream in = url.openStream()) {
            return new PluginXml(factory.newDocumentBuilder().parse(in).getDocumentElement());
        }
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && e.getTagName().equals(tag)) {
                result.add(e);
            }
        }
        return result;
    }

    private static String text(Element parent, String tag) {
        List<Element> found = children(parent, tag);
        return found.isEmpty() ? null : found.get(0).getTextContent().trim();
    }

    @Override
    public PluginId getPluginId() { return id; }

    @Override
    public String getName() { return name; }

    @Override
    public String getVersion() { return version; }
}

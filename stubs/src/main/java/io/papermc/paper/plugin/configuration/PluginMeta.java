// Stand-in for the Paper host: what a plug-in's descriptor says.
package io.papermc.paper.plugin.configuration;

import java.util.Map;

public record PluginMeta(String getName, String getVersion, String getMainClass, Map<String, String> permissionDefaults) {
}

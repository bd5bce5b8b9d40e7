// Stand-in for Minecraft's server: an attribute with its default value and range.
package net.minecraft.world.entity.ai.attributes;

public record Attribute(String id, double defaultValue, double minValue, double maxValue) {
    public double sanitizeValue(double value) {
        return Double.isNaN(value) ? minValue : Math.clamp(value, minValue, maxValue);
    }
}

// Stand-in for Minecraft's server: the base values an entity's attributes start from.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public final class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> bases;

    private AttributeSupplier(Map<Holder<Attribute>, Double> bases) {
        this.bases = Map.copyOf(bases);
    }

    public static Builder builder() {
        return new Builder();
    }

    Map<Holder<Attribute>, Double> bases() {
        return bases;
    }

    public static final class Builder {
        private final Map<Holder<Attribute>, Double> bases = new LinkedHashMap<>();

        public Builder add(Holder<Attribute> attribute, double base) {
            bases.put(attribute, base);
            return this;
        }

        public AttributeSupplier build() {
            return new AttributeSupplier(bases);
        }
    }
}

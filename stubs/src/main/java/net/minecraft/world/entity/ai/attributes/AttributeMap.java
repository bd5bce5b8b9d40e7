// Stand-in for Minecraft's server: an entity's attribute instances.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Set<AttributeInstance> attributesToUpdate = new HashSet<>();

    public AttributeMap(AttributeSupplier supplier) {
        supplier.bases().forEach((attribute, base) -> {
            AttributeInstance instance = new AttributeInstance(attribute, attributesToUpdate::add);
            instance.setBaseValue(base);
            attributes.put(attribute, instance);
        });
    }

    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }

    public Set<AttributeInstance> getAttributesToUpdate() {
        return attributesToUpdate;
    }
}

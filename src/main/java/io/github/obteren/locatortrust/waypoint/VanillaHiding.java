/*
 * Replaces a living entity's waypoint transmit range attribute instance with a TransmitRange
 * subclass. It writes the replacement straight into AttributeMap's private attributes map through
 * reflection. Later calls on an already replaced instance only mark it dirty, which clears its
 * cached value. The preserve flag is read on every getValue, so toggling it needs no new
 * replacement; an instance is swapped only if hiding is not preserved when manage runs.
 */
package io.github.obteren.locatortrust.waypoint;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.waypoints.Waypoint;

/**
 * Makes a player's waypoint transmit range ignore vanilla's hiding modifiers (crouching and the
 * hiding effect), unless vanilla hiding is to be preserved.
 *
 * <p>The player's transmit range attribute instance is replaced, through reflection, with one
 * that computes its value without those modifiers.
 */
final class VanillaHiding {
    /**
     * Modifier IDs left out of the cached copy; removing an ID the copy lacks has no effect.
     */
    private static final List<Identifier> HIDING_MODIFIERS = List.of(
        Identifier.withDefaultNamespace("waypoint_transmit_range_crouch"),
        Identifier.withDefaultNamespace("effect.waypoint_transmit_range_hide"),
        Waypoint.WAYPOINT_TRANSMIT_RANGE_HIDE_MODIFIER.id());

    private final BooleanSupplier preserved;
    /**
     * The reflected AttributeMap.attributes field, looked up once in the constructor and reused
     * for every map.
     */
    private final Field instances;

    VanillaHiding(BooleanSupplier preserved) {
        this.preserved = preserved;
        try {
            instances = AttributeMap.class.getDeclaredField("attributes");
            instances.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException("Minecraft's attributes have changed", e);
        }
    }

    void manage(LivingEntity player) {
        manage(player.getAttributes());
    }

    void manage(AttributeMap attributes) {
        AttributeInstance current = attributes.getInstance(Attributes.WAYPOINT_TRANSMIT_RANGE);
        // A replaced instance already holds the current modifiers, so only its cached value needs
        // clearing.
        if (current instanceof TransmitRange managed) {
            managed.setDirty();
        } else if (current != null && !preserved.getAsBoolean()) {
            // Swaps in an instance with the same base and modifiers that leaves out the hiding modifiers.
            TransmitRange replacement = new TransmitRange(current, attributes.getAttributesToUpdate()::add, preserved);
            // Writing into the map makes later lookups of this attribute return the replacement;
            // changes are still queued for syncing through getAttributesToUpdate.
            instances(attributes).put(replacement.getAttribute(), replacement);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<Holder<Attribute>, AttributeInstance> instances(AttributeMap attributes) {
        try {
            // Unchecked cast: the field is taken to hold the map keyed by attribute holder.
            return (Map<Holder<Attribute>, AttributeInstance>) instances.get(attributes);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The same modifier math with the hiding modifiers taken out, cached until the instance
     * changes. While vanilla hiding is preserved it reports the ordinary value.
     */
    private static final class TransmitRange extends AttributeInstance {
        private final BooleanSupplier preserved;
        /**
         * Cached copy without the hiding modifiers; null means it is rebuilt on the next read.
         */
        private AttributeInstance unhidden;

        TransmitRange(AttributeInstance original, Consumer<AttributeInstance> onChange, BooleanSupplier preserved) {
            super(original.getAttribute(), onChange);
            this.preserved = preserved;
            // Copies base value and modifiers from the original, so the swap itself changes
            // nothing until a hiding modifier applies.
            replaceFrom(original);
        }

        @Override
        protected void setDirty() {
            // Base and modifier changes pass through setDirty, so clearing the cache here keeps
            // the copy in step.
            this.unhidden = null;
            super.setDirty();
        }

        @Override
        public double getValue() {
            if (preserved.getAsBoolean()) {
                return super.getValue();
            }
            if (unhidden == null) {
                // The copy's change callback does nothing, so editing it never queues an update.
                // For example, with a base of 60 and only the crouch modifier present, the copy
                // reads 60.
                unhidden = new AttributeInstance(getAttribute(), inst -> {});
                unhidden.replaceFrom(this);
                HIDING_MODIFIERS.forEach(unhidden::removeModifier);
            }
            return unhidden.getValue();
        }
    }
}

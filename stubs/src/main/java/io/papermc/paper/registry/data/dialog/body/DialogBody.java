// Stand-in for the Paper host: the parts of a dialog's body, plain text and items.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemStack;

public interface DialogBody {

    record PlainMessage(Component contents, int width) implements DialogBody {
    }

    record Item(ItemStack item, PlainMessage description, boolean showDecorations, boolean showTooltip) implements DialogBody {
    }

    static PlainMessage plainMessage(Component contents) {
        return new PlainMessage(contents, 200);
    }

    static PlainMessage plainMessage(Component contents, int width) {
        return new PlainMessage(contents, width);
    }

    static ItemBuilder item(ItemStack item) {
        return new ItemBuilder(item);
    }

    final class ItemBuilder {
        private final ItemStack item;
        private PlainMessage description;
        private boolean showDecorations = true;
        private boolean showTooltip = true;

        private ItemBuilder(ItemStack item) {
            this.item = item;
        }

        public ItemBuilder description(PlainMessage description) {
            this.description = description;
            return this;
        }

        public ItemBuilder showDecorations(boolean show) {
            this.showDecorations = show;
            return this;
        }

        public ItemBuilder showTooltip(boolean show) {
            this.showTooltip = show;
            return this;
        }

        public Item build() {
            return new Item(item, description, showDecorations, showTooltip);
        }
    }
}

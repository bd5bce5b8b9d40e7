// Stand-in for the Paper host: an item with its data components.
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;

public final class ItemStack {
    private final Material type;
    private final Map<DataComponentType, Object> data = new HashMap<>();

    private ItemStack(Material type) {
        this.type = type;
    }

    public static ItemStack of(Material type) {
        return new ItemStack(type);
    }

    public <T> void setData(DataComponentType.Valued<T> type, T value) {
        data.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(DataComponentType.Valued<T> type) {
        return (T) data.get(type);
    }
}

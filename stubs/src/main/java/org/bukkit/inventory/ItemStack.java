// Stand-in for the Paper host: an item with its data components.
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;

public final class ItemStack {
    private final Map<DataComponentType, Object> data = new HashMap<>();

    private ItemStack() {
    }

    /** The stand-in only makes player heads, so the type is not kept. */
    public static ItemStack of(Material type) {
        return new ItemStack();
    }

    public <T> void setData(DataComponentType.Valued<T> type, T value) {
        data.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(DataComponentType.Valued<T> type) {
        return (T) data.get(type);
    }
}

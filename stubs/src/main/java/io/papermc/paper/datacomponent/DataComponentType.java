// Stand-in for the Paper host: a kind of item data.
package io.papermc.paper.datacomponent;

public interface DataComponentType {
    interface Valued<T> extends DataComponentType {
    }
}

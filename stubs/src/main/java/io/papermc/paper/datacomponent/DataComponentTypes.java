// Stand-in for the Paper host: the item data kinds the plug-in sets.
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

public final class DataComponentTypes {
    public static final DataComponentType.Valued<ResolvableProfile> PROFILE = new DataComponentType.Valued<>() {};

    private DataComponentTypes() {}
}

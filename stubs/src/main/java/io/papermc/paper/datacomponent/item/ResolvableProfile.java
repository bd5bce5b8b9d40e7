// Stand-in for the Paper host: the profile a player head shows.
package io.papermc.paper.datacomponent.item;

import com.destroystokyo.paper.profile.PlayerProfile;

public record ResolvableProfile(PlayerProfile profile) {
    public static ResolvableProfile resolvableProfile(PlayerProfile profile) {
        return new ResolvableProfile(profile);
    }
}

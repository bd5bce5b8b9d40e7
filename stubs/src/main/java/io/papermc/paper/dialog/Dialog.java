// Stand-in for the Paper host: a dialog a player is shown, made of a base and a type.
package io.papermc.paper.dialog;

import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.function.Consumer;

import net.kyori.adventure.dialog.DialogLike;

public record Dialog(DialogBase base, DialogType type) implements DialogLike {

    public static Dialog create(Consumer<Factory> value) {
        Builder builder = new Builder();
        value.accept(() -> builder);
        return new Dialog(builder.base, builder.type);
    }

    public interface Factory {
        Builder empty();
    }

    public static final class Builder {
        private DialogBase base;
        private DialogType type;

        public Builder base(DialogBase base) {
            this.base = base;
            return this;
        }

        public Builder type(DialogType type) {
            this.type = type;
            return this;
        }
    }
}

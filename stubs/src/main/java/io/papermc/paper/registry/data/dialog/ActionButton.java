// Stand-in for the Paper host: a dialog button and what clicking it does.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;

import net.kyori.adventure.text.Component;

public record ActionButton(Component label, DialogAction action) {

    public static Builder builder(Component label) {
        return new Builder(label);
    }

    public static final class Builder {
        private final Component label;
        private DialogAction action;

        private Builder(Component label) {
            this.label = label;
        }

        public Builder action(DialogAction action) {
            this.action = action;
            return this;
        }

        public ActionButton build() {
            return new ActionButton(label, action);
        }
    }
}

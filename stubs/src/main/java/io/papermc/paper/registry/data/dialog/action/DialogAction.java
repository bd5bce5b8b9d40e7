// Stand-in for the Paper host: a button's server-side callback, limited in uses and lifetime by its options.
package io.papermc.paper.registry.data.dialog.action;

import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.event.ClickCallback;

public final class DialogAction {
    private final Callback callback;
    private final ClickCallback.Options options;
    private final long created = System.nanoTime();
    private final AtomicInteger used = new AtomicInteger();

    private DialogAction(Callback callback, ClickCallback.Options options) {
        this.callback = callback;
        this.options = options;
    }

    @FunctionalInterface
    public interface Callback {
        void accept(Object response, Audience audience);
    }

    public static DialogAction customClick(Callback callback, ClickCallback.Options options) {
        return new DialogAction(callback, options);
    }

    /** Runs the callback for a click, unless the options say it is used up or its lifetime is over. */
    public boolean click(Audience audience) {
        if (System.nanoTime() - created >= options.lifetime().toNanos()) {
            return false;
        }
        if (options.uses() != ClickCallback.UNLIMITED_USES && used.incrementAndGet() > options.uses()) {
            return false;
        }
        callback.accept(null, audience);
        return true;
    }
}

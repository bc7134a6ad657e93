// Stand-in for Minecraft's Component: a text shown to a player.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null);
    }

    /** A text looked up by its key in the language when shown. */
    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key);
    }

    static MutableComponent empty() {
        return literal("");
    }
}

// Stand-in for Minecraft's FriendlyByteBuf: the game's byte buffer, a netty heap buffer here.
package net.minecraft.network;

import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.buffer.UnpooledHeapByteBuf;

public class FriendlyByteBuf extends UnpooledHeapByteBuf {
    /**
     * Unlike the game's FriendlyByteBuf, which wraps a ByteBuf given to it, this one owns a
     * growable heap buffer.
     */
    public FriendlyByteBuf() {
        super(UnpooledByteBufAllocator.DEFAULT, 64, Integer.MAX_VALUE);
    }
}

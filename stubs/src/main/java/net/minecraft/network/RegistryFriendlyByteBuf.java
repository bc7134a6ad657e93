// Stand-in for Minecraft's RegistryFriendlyByteBuf: the buffer that play-phase payloads travel in.
package net.minecraft.network;

/**
 * Holds no RegistryAccess, unlike the game's class, which takes one in its constructor.
 */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}

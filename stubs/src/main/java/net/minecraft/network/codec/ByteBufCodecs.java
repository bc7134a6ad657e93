// Stand-in for Minecraft's ByteBufCodecs: the variable-length int, seven bits a byte, low bits first.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

public final class ByteBufCodecs {
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        @Override
        public Integer decode(ByteBuf buf) {
            int value = 0;
            for (int shift = 0; ; shift += 7) {
                if (shift >= 35) throw new IllegalStateException("VarInt too big");
                byte b = buf.readByte();
                value |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) return value;
            }
        }

        @Override
        public void encode(ByteBuf buf, Integer value) {
            int v = value;
            while ((v & ~0x7F) != 0) {
                buf.writeByte(v & 0x7F | 0x80);
                v >>>= 7;
            }
            buf.writeByte(v);
        }
    };

    private ByteBufCodecs() {}
}

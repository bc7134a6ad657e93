// Stand-in for Minecraft's DimensionType: the height range of a dimension. Other fields of the
// data format are read past.
package net.minecraft.world.level.dimension;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Keeps only min_y and height, which must be multiples of 16 ending by 2032. For example, min_y
 * -64 with height 384 ends at 320 and passes.
 */
public record DimensionType(int minY, int height) {
    public static final Codec<DimensionType> DIRECT_CODEC = RecordCodecBuilder.<DimensionType>create(i -> i.group(
            Codec.intRange(-2032, 2016).fieldOf("min_y").forGetter(DimensionType::minY),
            Codec.intRange(16, 4064).fieldOf("height").forGetter(DimensionType::height)
    ).apply(i, DimensionType::new)).validate(t -> t.minY % 16 == 0 && t.height % 16 == 0 && t.minY + t.height <= 2032
            ? DataResult.success(t) : DataResult.error(() -> "Dimension height must be a multiple of 16 ending by 2032: " + t));
    public static final Codec<Holder<DimensionType>> CODEC = RegistryFileCodec.create(Registries.DIMENSION_TYPE, DIRECT_CODEC);
    public static final ResourceKey<DimensionType> OVERWORLD = ResourceKey.create(Registries.DIMENSION_TYPE, ResourceLocation.withDefaultNamespace("overworld"));
}

// Stand-in for DataFixerUpper's K1: marks a shape that App can stand in.
package com.mojang.datafixers.kinds;

public interface K1 {
}

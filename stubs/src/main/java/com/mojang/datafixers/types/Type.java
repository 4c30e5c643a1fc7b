// Stand-in for DataFixerUpper's Type: the data-fixer type of a value; block entity types pass null, as mods do.
package com.mojang.datafixers.types;

public abstract class Type<A> {
}

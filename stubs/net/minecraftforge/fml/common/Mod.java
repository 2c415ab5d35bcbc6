/*
 * Stand-in for Forge 47's @Mod annotations: Forge constructs the @Mod class and
 * registers each @Mod.EventBusSubscriber class on the event bus.
 */
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.minecraftforge.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    /** The mod id, as in mods.toml. */
    String value();

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface EventBusSubscriber {
        String modid();

        /**
         * Required here; Forge defaults to both sides.
         */
        Dist[] value();
    }
}

// Stand-in for the Paper API: the lifecycle events that the plugin uses.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.datapack.DatapackRegistrar;
import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager.RegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager.Type;

public final class LifecycleEvents {

    public static final Type<BootstrapContext, RegistrarEvent<DatapackRegistrar>> DATAPACK_DISCOVERY =
            new Type<>("datapack_discovery");

    private LifecycleEvents() {
    }
}

// Stand-in for the Paper API: what a bootstrapper is handed.
package io.papermc.paper.plugin.bootstrap;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.nio.file.Path;

import net.kyori.adventure.text.logger.slf4j.ComponentLogger;

public interface BootstrapContext {

    ComponentLogger getLogger();

    Path getDataDirectory();

    LifecycleEventManager<BootstrapContext> getLifecycleManager();
}

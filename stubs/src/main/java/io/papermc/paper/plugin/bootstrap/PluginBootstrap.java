// Stand-in for the Paper API: a plugin's code that runs before the server loads its worlds.
package io.papermc.paper.plugin.bootstrap;

public interface PluginBootstrap {

    void bootstrap(BootstrapContext context);
}

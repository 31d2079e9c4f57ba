// Stand-in for the Paper API: the running server's build, as the stand-in server was started.
package io.papermc.paper;

public interface ServerBuildInfo {

    static ServerBuildInfo buildInfo() {
        return standin.StandInServer.running();
    }

    String minecraftVersionId();
}

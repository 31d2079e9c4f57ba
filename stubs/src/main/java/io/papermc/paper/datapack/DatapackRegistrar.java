// Stand-in for the Paper API: takes datapacks during datapack discovery.
package io.papermc.paper.datapack;

import java.io.IOException;
import java.nio.file.Path;

public interface DatapackRegistrar {

    void discoverPack(Path path, String id) throws IOException;
}

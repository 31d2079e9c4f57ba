// Stand-in for the Paper API: registers handlers that the server runs when their event comes.
package io.papermc.paper.plugin.lifecycle.event;

import java.util.function.Consumer;

public interface LifecycleEventManager<O> {

    <E> void registerEventHandler(Type<O, E> type, Consumer<? super E> handler);

    /** A kind of lifecycle event whose handlers receive an E. */
    record Type<O, E>(String name) {
    }

    /** An event that hands its handlers a registrar. */
    interface RegistrarEvent<R> {
        R registrar();
    }
}

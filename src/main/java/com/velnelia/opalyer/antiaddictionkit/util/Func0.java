package com.velnelia.opalyer.antiaddictionkit.util;

/**
 * A task without arguments. It is also a Runnable, so it can be handed to anything that runs one.
 */
public interface Func0 extends Runnable {
    void call();

    @Override
    default void run() {
        call();
    }
}

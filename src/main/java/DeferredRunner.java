/**
 * Stores two ints and a flag for a later Engine.runTask call from run.
 */
public final class DeferredRunner implements Runnable {

    int firstArg;
    int secondArg;
    boolean flag;

    public final void run() {
        Engine.runTask( firstArg, secondArg, flag );
    }
}

package app.bridge;

/** Ends the app's own process after an exit the user asked for. */
public class StopBackendTask implements Runnable {
    /**
     * This kills the whole process, so every thread in it stops at once.
     */
    @Override public void run(){android.os.Process.killProcess(android.os.Process.myPid());}
}

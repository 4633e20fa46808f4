package testing;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * After each test, lets a channel thread that still waits for a watch's node answer finish that
 * wait: the ChannelHandler is one per process, and the old thread would otherwise post into the
 * next test's channel.
 */
public class ChannelThreadEnd extends RunListener {
    @Override
    public void testFinished(Description description) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (waitingForNode() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
    }

    private static boolean waitingForNode() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ChannelHandler")) {
                for (StackTraceElement frame : thread.getStackTrace()) {
                    if (frame.getMethodName().equals("waitForNode")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}

/**
 * Each demo part implements this; the space key calls stop to leave the part. triangleIntro leaves
 * stop empty and does its work in isRunning.
 */
public interface Effect {
    void stop();
}

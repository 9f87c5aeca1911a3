/**
 * Each demo part implements this. triangleIntro leaves tick empty and does its work in isRunning.
 */
public interface Effect {
    void tick();
}

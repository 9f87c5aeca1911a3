/**
 * Each demo part implements this. triangleIntro leaves tick empty and does its work in isRunning.
 */
public interface trianglePart {
    void tick();
}

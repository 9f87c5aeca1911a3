/**
 * Tells which VM the demo runs on.
 */
public class triangleRuntime {
    public static boolean isMicrosoftVm() {
        // getProperty can throw in a restricted applet, or the vendor can be null
        try {
            return System.getProperty("java.vendor").toLowerCase().indexOf("microsoft") >= 0;
        } catch (Exception e) {
            return false;
        }
    }
}

// Opens the configured link through the MIDlet's platformRequest on a separate thread.
final class PlatformLinkThread extends Thread {
    /**
     * Any exception from platformRequest is dropped without notice.
     */
    public final void run() {
        try {
            main.instance.platformRequest(GameCanvas.ecapUrl);
        } catch (Exception e) {
        }
    }
}

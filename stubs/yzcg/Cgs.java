// Stand-in for the third-party SDK that main registers with. The real SDK shows its own screens
// first and then calls the game back; this one waits a moment instead, on its own thread, so that
// the host has started the MIDlet (MicroEmulator makes it the current MIDlet, whose class finds
// the resources, only once startApp begins), then calls the listener's onGS() once.
package yzcg;

import javax.microedition.midlet.MIDlet;

public final class Cgs {
    public static void cg(MIDlet midlet, final CL listener, int mode, String name, boolean flag) {
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                listener.onGS();
            }
        }.start();
    }
}

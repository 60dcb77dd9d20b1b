// Stand-in for the third-party SDK that main registers with. The real SDK shows its own screens
// first; this one only calls the listener's onGS() once, from its own thread, so that the MIDlet's
// constructor has returned by then.
package yzcg;

import javax.microedition.midlet.MIDlet;

public final class Cgs {
    public static void cg(MIDlet midlet, final CL listener, int mode, String name, boolean flag) {
        new Thread() {
            public void run() {
                listener.onGS();
            }
        }.start();
    }
}

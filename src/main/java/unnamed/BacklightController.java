/*
 * Keeps one background thread that, once begun with a Display, waits on its own monitor while idle
 * and, after requestFlash, flashes the backlight every 7000 ms until idle() or requestExit()
 * changes the state. The volatile state field is written from the callers' threads. requestFlash
 * and requestExit also notify the monitor to wake a waiting loop, while idle() only lets the loop
 * finish its current sleep and flash before it waits.
 */
package unnamed;

import javax.microedition.lcdui.Display;

public final class BacklightController extends Thread {
    private static BacklightController instance;

    private Display display = null;
   private int idleState = 0;
   private int flashState = 1;
   private int exitState = 2;
   private int flashDelayMs = 7000;
   private volatile int state;

   private BacklightController() {
        this.state = this.idleState;
        instance = this;
    }

    public static final BacklightController getInstance() {
        if (instance == null) {
            instance = new BacklightController();
        }

        return instance;
    }

    /**
     * Call this once per instance: Thread.start throws IllegalThreadStateException on a second
     * call, and getInstance keeps returning this same object after it has exited.
     */
    public final void begin(Display display) {
        this.display = display;
        this.start();
    }

    public final void run() {
        while (true) {
            if (this.state == this.idleState) {
                try {
                    synchronized (this) {
                        // The state is checked again under the lock so that a requestFlash or
                        // requestExit landing between the outer check and wait() still wakes this
                        // thread, since its notify has to wait for the lock that wait() releases.
                        if (this.state == this.idleState) {
                            this.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (this.state == this.flashState) {
                // Periodically flash the backlight to keep it on.
                try {
                    Thread.sleep((long) this.flashDelayMs);
                    this.display.flashBacklight(1);
                    this.display.flashBacklight(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (this.state == this.exitState) {
                this.state = this.idleState;
                this.display = null;
                DebugLog.logText("Backlight: exiting");
                return;
            }
        }
    }

    public final void requestFlash() {
        this.state = this.flashState;
        synchronized (this) {
            this.notify();
        }
    }

    public final void idle() {
        // an exit already asked for stays asked for (the canvas is hidden after the MIDlet is destroyed)
        if (this.state != this.exitState) {
            this.state = this.idleState;
        }
    }

    public final void requestExit() {
        this.state = this.exitState;
        synchronized (this) {
            this.notify();
        }
    }
}

package com.syrevan.LifeStyle;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import gymstub.GymServer;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: starts the stub server once per JVM and runs the main looper until a condition holds. */
public class Stub {

    public static void start() {
        try {
            GymServer.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Idles the main looper until done is true (the HTTP answers arrive on it), 10 s at most. */
    public static void await(BooleanSupplier done) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}

package com.dradavex.miraplace.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import stubserver.StubServer;

/** The start command's `main`: the servers from stubs/ on 127.0.0.1:8390, then the app under Robolectric (AppBoot, outside Surefire). */
public final class StartApp {
    /** The servers it started: AppBoot (the gate, the bay sensors) shares this class with the JVM. */
    public static StubServer server;

    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false"); // same as Surefire's argLine
        System.setProperty("robolectric.bindRealServices", "true"); // bindService creates and binds the app's own service, as the phone does
        try { server = StubServer.start(Integer.getInteger("stubserver.port", 8390)); }
        catch (java.net.BindException e) { System.err.println("[start] port taken: is a server or start command already running?"); System.exit(1); return; }
        System.out.println("[start] stub servers on " + server.base());
        Result r = new JUnitCore().run(AppBoot.class);
        for (Failure f : r.getFailures()) { System.err.println(f.getTestHeader()); System.err.println(f.getTrace()); }
        System.out.println("[start] " + (r.wasSuccessful() ? "ok" : "FAILED") + " in " + r.getRunTime() + " ms");
        System.exit(r.wasSuccessful() ? 0 : 1); // Robolectric leaves a non-daemon "SDK 35 Main Thread": exec:java would wait for it
    }
}

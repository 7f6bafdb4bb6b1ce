/*
 * Runs one GL thread that owns an EGL display, context and surface from creation to release and
 * serves a queue of Runnables in order. setCallback starts that thread once. The thread sets up
 * EGL, calls onSurfaceCreated and onSurfaceChanged, then takes events until globalExit. After that
 * it clears the models, calls onSurfaceDestroyed and releases EGL. The events list is the lock and
 * monitor for paused and exited, so queueEvent, onPause, onResume and globalExit can be called
 * from any thread. The models and callback are read on the GL thread without that lock.
 */
package com.belribex.kuafu.jni;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Renders its models on a GL thread of its own, with an EGL context whose surface is a pbuffer
 * (off screen) or the given SurfaceTexture (on screen). Frames are drawn on request, from events
 * run on that thread. The thread starts when the callback is set, as GLSurfaceView's does with
 * its renderer.
 */
public class GLEngine {

    public interface SurfaceCallback {
        void onSurfaceCreated();

        void onSurfaceChanged(int width, int height);

        void onDraw();

        void onSurfaceDestroyed();
    }

    /**
     * A queued Runnable and its flag. While the engine is paused, requireRunning events are held
     * back and the others are still taken.
     */
    private static class Event {
        final Runnable runnable;
        final boolean requireRunning;

        Event(Runnable runnable, boolean requireRunning) {
            this.runnable = runnable;
            this.requireRunning = requireRunning;
        }
    }

    public final SurfaceTexture surfaceTexture;
    public final int width;
    public final int height;
    /**
     * run calls this with no null check, so it has to be set before the thread starts; setCallback
     * does it in that order.
     */
    public SurfaceCallback callback;
    public int renderMode;
    /**
     * On every frame these are drawn in list order, after the callback's onDraw. setModels copies
     * the list it is given, and addModel appends to the current one.
     */
    public List<Model> models = new ArrayList<>();
    /**
     * Both the queue and the monitor for paused and exited; every change to those happens under
     * this lock.
     */
    private final LinkedList<Event> events = new LinkedList<>();
    private boolean paused;
    private boolean exited;
    private Thread thread;
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;

    /** Off screen, into a width x height pbuffer. */
    public GLEngine(int width, int height) {
        this(null, width, height);
    }

    public GLEngine(SurfaceTexture surfaceTexture, int width, int height) {
        this.surfaceTexture = surfaceTexture;
        this.width = width;
        this.height = height;
    }

    /**
     * Only the first call starts a thread. A later call only replaces the callback used for later
     * draws and for onSurfaceDestroyed; onSurfaceCreated is not called for it.
     */
    public void setCallback(SurfaceCallback callback) {
        this.callback = callback;
        if (thread == null) {
            thread = new Thread(this::run, "GLEngine");
            thread.start();
        }
    }

    /** GLSurfaceView's modes; frames are drawn only on request either way. */
    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    /**
     * Runs the event on the GL thread. An event that requires running waits while the engine is
     * paused; the others run at once.
     */
    public void queueEvent(Runnable runnable, boolean requireRunning) {
        // notifyAll wakes the GL thread if it is waiting on an empty queue or on one that holds
        // only held-back events.
        synchronized (events) {
            events.add(new Event(runnable, requireRunning));
            events.notifyAll();
        }
    }

    public void onPause() {
        synchronized (events) {
            // The GL thread rechecks paused for each event it takes, so events it picks from now
            // on honour the pause.
            paused = true;
        }
    }

    public void onResume() {
        synchronized (events) {
            paused = false;
            events.notifyAll();
        }
    }

    /** Ends the engine from its GL thread: its events stop and its EGL context is released. */
    public void globalExit() {
        synchronized (events) {
            // Clearing drops the events not yet run. An event that is already running finishes,
            // and the loop ends at its next check of exited.
            exited = true;
            events.clear();
        }
    }

    public void addModel(Model model) {
        models.add(model);
    }

    public void setModels(List<Model> models) {
        this.models = new ArrayList<>(models);
    }

    public void deleteModelAndChain(Model model) {
        model.deleteChain();
        models.remove(model);
    }

    public void requestRenderOnCurrentThread() {
        requestRenderOnCurrentThread(false);
    }

    /** Draws a frame now, on the GL thread; finish waits for it so its pixels can be read. */
    public void requestRenderOnCurrentThread(boolean finish) {
        // This uses whatever GL context is current on the calling thread, so it draws into this
        // engine only when called on the GL thread, for example inside a queued event.
        GLES20.glViewport(0, 0, width, height);
        // Clears to transparent black, so nothing of the previous frame remains. onDraw comes
        // before the models, so the models draw over it.
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (callback != null) {
            callback.onDraw();
        }
        for (Model model : models) {
            model.draw();
        }
        // With finish set, the frame is finished but not swapped, so it can be read back. Without
        // it, only an on-screen surface is swapped, since a pbuffer has nothing to present.
        if (finish) {
            GLES20.glFinish();
        } else if (surfaceTexture != null) {
            EGL14.eglSwapBuffers(display, surface);
        }
    }

    private void run() {
        initEgl();
        callback.onSurfaceCreated();
        callback.onSurfaceChanged(width, height);
        while (true) {
            Runnable next = null;
            synchronized (events) {
                // Scans from the front for the first event allowed to run. While paused,
                // requireRunning events are skipped but left in place, so they later run in the
                // order they were queued.
                while (!exited && next == null) {
                    Iterator<Event> iterator = events.iterator();
                    while (iterator.hasNext()) {
                        Event event = iterator.next();
                        if (!paused || !event.requireRunning) {
                            iterator.remove();
                            next = event.runnable;
                            break;
                        }
                    }
                    if (next == null) {
                        try {
                            // Waits until queueEvent or onResume notifies; an interrupt ends the
                            // thread here.
                            events.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                // next is null here only when exited is set, and this break leads to the teardown.
                if (next == null) {
                    break;
                }
            }
            // The event runs outside the lock, so it can queue more events or call onPause or
            // globalExit without deadlock.
            next.run();
        }
        // Teardown order: the models are dropped, the callback is told while the context is still
        // current, and then EGL is released.
        models.clear();
        callback.onSurfaceDestroyed();
        releaseEgl();
    }

    private void initEgl() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // Writes the major and minor version into the two slots of version.
        EGL14.eglInitialize(display, version, 0, version, 1);
        // RGBA 8888 and ES 2 capable. The surface type matches what is created below: a pbuffer
        // without a SurfaceTexture, a window with one.
        int[] configAttributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, surfaceTexture == null ? EGL14.EGL_PBUFFER_BIT : EGL14.EGL_WINDOW_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Only the first matching config is kept; count receives how many configs matched.
        EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, count, 0);
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        if (surfaceTexture == null) {
            surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
        } else {
            surface = EGL14.eglCreateWindowSurface(display, configs[0], surfaceTexture, new int[]{EGL14.EGL_NONE}, 0);
        }
        // Makes the context current on this thread, which every GL call made from events relies
        // on.
        EGL14.eglMakeCurrent(display, surface, surface, context);
    }

    private void releaseEgl() {
        // The context is detached from the thread before the surface and the context are
        // destroyed.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglTerminate(display);
    }
}

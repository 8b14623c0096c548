// Stand-in for libGDX's Android backend (AndroidLiveWallpaperService): the real one renders through
// EGL and GLES natives that do not run off a device. This one sets up Gdx.app, graphics, gl, files,
// input and audio on plain parts: a surface of the display's size, a GL20 that does nothing (it hands
// out non-zero ids and reports shaders compiled and programs linked), the app's assets as internal
// files, a mock input that keeps its processor, and an audio whose music only records whether it
// plays. Pixmaps decode with the desktop natives. Nothing runs by itself: the host calls runFrame()
// for each frame, queues touches with touchDown/touchDragged/touchUp and changes the surface with
// setSurfaceSize.
package com.badlogic.gdx.backends.android;

import android.service.wallpaper.WallpaperService;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.ApplicationLogger;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.badlogic.gdx.backends.headless.mock.audio.MockAudio;
import com.badlogic.gdx.backends.headless.mock.audio.MockMusic;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.Clipboard;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.badlogic.gdx.utils.GdxRuntimeException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

public class AndroidLiveWallpaperService extends WallpaperService {
    private final List<Runnable> runnables = new ArrayList<>();
    private final List<Runnable> touches = new ArrayList<>();
    private ApplicationListener listener;
    private boolean created;
    private boolean sizeChanged;
    private int width;
    private int height;

    @Override
    public void onCreate() {
        super.onCreate();
        onCreateApplication();
    }

    public void onCreateApplication() {
    }

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * The configuration argument is not read here, while libGDX's service builds its GL surface
     * and input from it.
     */
    public void initialize(ApplicationListener listener, AndroidApplicationConfiguration config) {
        GdxNativesLoader.load();
        this.listener = listener;
        width = getResources().getDisplayMetrics().widthPixels;
        height = getResources().getDisplayMetrics().heightPixels;
        GL20 gl = noOpGl20();
        Gdx.app = new App();
        Gdx.graphics = new MockGraphics() {
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public int getBackBufferWidth() { return width; }
            @Override public int getBackBufferHeight() { return height; }
            @Override public GL20 getGL20() { return gl; }
        };
        Gdx.gl = gl;
        Gdx.gl20 = gl;
        Gdx.files = new AssetFiles();
        Gdx.input = new MockInput() {
            private InputProcessor processor;

            @Override public void setInputProcessor(InputProcessor processor) { this.processor = processor; }
            @Override public InputProcessor getInputProcessor() { return processor; }
        };
        Gdx.audio = new MockAudio() {
            @Override
            public Music newMusic(FileHandle file) {
                if (!file.exists()) throw new GdxRuntimeException("Couldn't load music " + file);
                return new RecordingMusic();
            }
        };
    }

    /** One frame: create() and resize() the first time (resize() again after a new surface size),
     *  then the posted runnables, the queued touches and render(). */
    public void runFrame() {
        if (!created) {
            created = true;
            listener.create();
            sizeChanged = true;
        }
        if (sizeChanged) {
            sizeChanged = false;
            listener.resize(width, height);
        }
        List<Runnable> tasks;
        synchronized (runnables) {
            tasks = new ArrayList<>(runnables);
            runnables.clear();
        }
        tasks.addAll(touches);
        touches.clear();
        for (Runnable task : tasks) task.run();
        listener.render();
    }

    public void setSurfaceSize(int width, int height) {
        this.width = width;
        this.height = height;
        sizeChanged = true;
    }

    public void touchDown(int x, int y, int pointer) {
        touches.add(() -> Gdx.input.getInputProcessor().touchDown(x, y, pointer, Input.Buttons.LEFT));
    }

    public void touchDragged(int x, int y, int pointer) {
        touches.add(() -> Gdx.input.getInputProcessor().touchDragged(x, y, pointer));
    }

    public void touchUp(int x, int y, int pointer) {
        touches.add(() -> Gdx.input.getInputProcessor().touchUp(x, y, pointer, Input.Buttons.LEFT));
    }

    // Every call does nothing and returns 0/false/null, except that glGen* and glCreate* return a
    // new id and glGetShaderiv/glGetProgramiv report compiled and linked.
    private static GL20 noOpGl20() {
        int[] lastId = {0};
        return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class}, (proxy, method, args) -> {
            String name = method.getName();
            Class<?> type = method.getReturnType();
            if (type == int.class && (name.startsWith("glGen") || name.startsWith("glCreate"))) return ++lastId[0];
            if ((name.equals("glGetShaderiv") || name.equals("glGetProgramiv"))
                    && ((int) args[1] == GL20.GL_COMPILE_STATUS || (int) args[1] == GL20.GL_LINK_STATUS)) {
                ((IntBuffer) args[2]).put(0, 1);
            }
            if (type == int.class) return 0;
            if (type == boolean.class) return false;
            if (type == float.class) return 0f;
            return null;
        });
    }

    private class App implements Application {
        private int logLevel = LOG_INFO;

        @Override public ApplicationListener getApplicationListener() { return listener; }
        @Override public Graphics getGraphics() { return Gdx.graphics; }
        @Override public Audio getAudio() { return Gdx.audio; }
        @Override public Input getInput() { return Gdx.input; }
        @Override public Files getFiles() { return Gdx.files; }
        /**
         * getNet, getPreferences and getClipboard give null in this stub, where libGDX's Android
         * application returns working objects.
         */
        @Override public Net getNet() { return null; }
        /**
         * Log lines go to standard output here, while libGDX writes them through Android's Log.
         */
        @Override public void log(String tag, String message) { if (logLevel >= LOG_INFO) System.out.println(tag + ": " + message); }
        @Override public void log(String tag, String message, Throwable exception) { log(tag, message + " " + exception); }
        @Override public void error(String tag, String message) { if (logLevel >= LOG_ERROR) System.err.println(tag + ": " + message); }
        @Override public void error(String tag, String message, Throwable exception) { error(tag, message + " " + exception); }
        /**
         * Debug messages are dropped at any log level, while libGDX writes them once the level is
         * LOG_DEBUG.
         */
        @Override public void debug(String tag, String message) { }
        @Override public void debug(String tag, String message, Throwable exception) { }
        @Override public void setLogLevel(int logLevel) { this.logLevel = logLevel; }
        @Override public int getLogLevel() { return logLevel; }
        /**
         * The logger cannot be replaced, and getApplicationLogger gives null, unlike libGDX, which
         * keeps and returns the logger it is given.
         */
        @Override public void setApplicationLogger(ApplicationLogger applicationLogger) { }
        @Override public ApplicationLogger getApplicationLogger() { return null; }
        @Override public ApplicationType getType() { return ApplicationType.Android; }
        @Override public int getVersion() { return android.os.Build.VERSION.SDK_INT; }
        @Override public long getJavaHeap() { return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory(); }
        /**
         * This stub always gives 0, while libGDX reports the native heap in use.
         */
        @Override public long getNativeHeap() { return 0; }
        @Override public Preferences getPreferences(String name) { return null; }
        @Override public Clipboard getClipboard() { return null; }
        @Override public void postRunnable(Runnable runnable) { synchronized (runnables) { runnables.add(runnable); } }
        @Override public void exit() { }
        /**
         * Lifecycle listeners are dropped, so none gets the pause, resume or dispose calls that
         * libGDX would make.
         */
        @Override public void addLifecycleListener(LifecycleListener listener) { }
        @Override public void removeLifecycleListener(LifecycleListener listener) { }
    }

    // Internal files are the app's Android assets; the other kinds are plain files.
    private class AssetFiles implements Files {
        private final HeadlessFiles files = new HeadlessFiles();

        @Override public FileHandle getFileHandle(String path, FileType type) { return type == FileType.Internal ? internal(path) : files.getFileHandle(path, type); }
        @Override public FileHandle classpath(String path) { return files.classpath(path); }
        @Override public FileHandle internal(String path) { return new AssetFileHandle(path); }
        @Override public FileHandle external(String path) { return files.external(path); }
        @Override public FileHandle absolute(String path) { return files.absolute(path); }
        @Override public FileHandle local(String path) { return files.local(path); }
        @Override public String getExternalStoragePath() { return files.getExternalStoragePath(); }
        @Override public boolean isExternalStorageAvailable() { return files.isExternalStorageAvailable(); }
        @Override public String getLocalStoragePath() { return files.getLocalStoragePath(); }
        @Override public boolean isLocalStorageAvailable() { return files.isLocalStorageAvailable(); }
    }

    private class AssetFileHandle extends FileHandle {
        AssetFileHandle(String path) {
            super(path, Files.FileType.Internal);
        }

        @Override
        public InputStream read() {
            try {
                return getAssets().open(path());
            } catch (IOException e) {
                throw new GdxRuntimeException("Error reading file: " + path() + " (Internal)", e);
            }
        }

        @Override
        public boolean exists() {
            try (InputStream ignored = getAssets().open(path())) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    private static class RecordingMusic extends MockMusic {
        private boolean playing;
        private boolean looping;

        @Override public void play() { playing = true; }
        @Override public void pause() { playing = false; }
        @Override public void stop() { playing = false; }
        @Override public void dispose() { playing = false; }
        @Override public boolean isPlaying() { return playing; }
        @Override public void setLooping(boolean isLooping) { looping = isLooping; }
        @Override public boolean isLooping() { return looping; }
    }
}

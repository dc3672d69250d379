package com.dormelia.cnisxxi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import servidor.Servidor;

/**
 * Starts the backend stand-in on a free port of 127.0.0.1 and points "Servidor" at it. The app's
 * AsyncTasks start only while a test waits, once the screen is up, as on a device where the
 * network is slower than the screen; they run one at a time, as AsyncTask.execute runs them.
 */
abstract class ConServidor {

    Servidor servidor;
    SharedPreferences preferencias;
    private final Queue<Runnable> tareas = new ConcurrentLinkedQueue<>();
    private final ExecutorService hilo = Executors.newSingleThreadExecutor();

    @Before
    public void iniciarServidor() throws Exception {
        servidor = new Servidor(0);
        preferencias = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        preferencias.edit().putString("Servidor", servidor.direccion()).commit();
        ShadowPausedAsyncTask.overrideExecutor(tareas::add);
    }

    @After
    public void detenerServidor() {
        hilo.shutdownNow();
        servidor.detener();
    }

    /** Runs the app's tasks and the main looper until the condition holds, for five seconds at most. */
    void esperar(BooleanSupplier condicion) throws InterruptedException {
        for (int i = 0; i < 500 && !condicion.getAsBoolean(); i++) {
            for (Runnable tarea; (tarea = tareas.poll()) != null; ) {
                hilo.execute(tarea);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condicion.getAsBoolean());
    }
}

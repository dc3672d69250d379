package com.dormelia.cnisxxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.messaging.FirebaseMessaging;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ConServidor {

    /**
     * Builds and sets up a fresh MainActivity, types both fields and taps the button. Any
     * AsyncTask the tap starts is only queued here, so a caller must call esperar before the
     * server's answer can change anything.
     */
    private MainActivity iniciarSesion(String usuario, String contrasena) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.txt_Usuario)).setText(usuario);
        ((EditText) activity.findViewById(R.id.txt_Password)).setText(contrasena);
        activity.findViewById(R.id.btn_Iniciar).performClick();
        return activity;
    }

    private void esperarAlerta(String mensaje) throws InterruptedException {
        // The wait runs the queued login task and the main looper until some alert exists; only
        // then is it read.
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
        // getMessage and getTitle return CharSequence, so toString is needed for an equality check
        // against a String.
        assertEquals(mensaje, shadowOf(alerta).getMessage().toString());
        assertEquals("No se ha iniciado sesión", shadowOf(alerta).getTitle().toString());
    }

    @Test
    public void primerInicioSiembraElPerfilYSeSuscribe() {
        // No esperar follows, so everything checked below comes from what setup runs on the main
        // thread, not from queued network tasks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The default "N" differs from the expected "C", so a missing key fails instead of passing
        // by default.
        assertEquals("C", preferencias.getString("Status", "N"));
        assertEquals("C", preferencias.getString("idUsuario", "N"));
        assertEquals("0", preferencias.getString("Eventos", "N"));
        assertTrue(FirebaseMessaging.getInstance().topics.contains("XXICNIS"));
        assertNotNull(activity.getIndexApiAction());
    }

    @Test
    public void loginCorrectoGuardaElPerfilYAbrePrincipal() throws Exception {
        MainActivity activity = iniciarSesion("ana", "ana21");

        // The activity finishes only after the login answer is handled, so this wait drives the
        // queued request and the looper until then.
        esperar(activity::isFinishing);
        // getNextStartedActivity pops the oldest intent started by this activity.
        assertEquals(principal.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("I", preferencias.getString("Status", ""));
        assertEquals("1", preferencias.getString("idUsuario", ""));
        assertEquals("Asistente", preferencias.getString("Rol", ""));
        assertEquals("García López", preferencias.getString("Apellidos", ""));
        assertEquals("Ana", preferencias.getString("Nombre", ""));
    }

    @Test
    public void contrasenaIncorrectaMuestraLaAlerta() throws Exception {
        MainActivity activity = iniciarSesion("ana", "otra");

        esperarAlerta("El usuario y/o contraseña es incorrecto");
        // Status keeps the "C" seeded at startup, and no activity is started after a refused
        // login.
        assertEquals("C", preferencias.getString("Status", ""));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sesionAbiertaEnOtroEquipoMuestraLaAlerta() throws Exception {
        // The other device: a login that the stand-in takes first.
        new OkHttpClient().newCall(new Request.Builder().url(servidor.direccion())
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("accion", "L")
                        .addFormDataPart("user", "luis").addFormDataPart("password", "luis22").build())
                .build()).execute().close();

        iniciarSesion("luis", "luis22");

        esperarAlerta("El usuario ya inició sesión en otro equipo");
    }

    @Test
    public void statusIniciadoVaDirectoAPrincipal() {
        // Status must be set before the activity is built, because the redirect is checked right
        // after setup without any wait.
        preferencias.edit().putString("Status", "I").commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent siguiente = shadowOf(activity).getNextStartedActivity();
        assertEquals(principal.class.getName(), siguiente.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

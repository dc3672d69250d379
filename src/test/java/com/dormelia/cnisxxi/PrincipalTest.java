package com.dormelia.cnisxxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PrincipalTest extends ConServidor {

    /** Opens principal and waits for Inicio's list, which must load before another fragment replaces it. */
    private principal abrir() throws InterruptedException {
        principal activity = Robolectric.buildActivity(principal.class).setup().get();
        // filas gives "" both while tablaPrincipal has no adapter and while the adapter is empty,
        // so this waits until at least one row has loaded.
        esperar(() -> !filas(activity, R.id.tablaPrincipal).isEmpty());
        return activity;
    }

    private static void menuLateral(principal activity, int item) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // The listener is called directly instead of opening the drawer. The MenuItem comes from
        // nav_view's own menu, so its id is the one principal checks.
        activity.onNavigationItemSelected(nav.getMenu().findItem(item));
    }

    /** The rows of a list, one per line; "" while it has no adapter. */
    private static String filas(principal activity, int lista) {
        ListView vista = activity.findViewById(lista);
        // The view is null when the fragment that holds this list is not on screen; that case also
        // gives "".
        ListAdapter adapter = vista == null ? null : vista.getAdapter();
        StringBuilder filas = new StringBuilder();
        // Each row is the item's toString followed by '\n', so two items "a" and "b" give
        // "a\nb\n".
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            filas.append(adapter.getItem(i)).append('\n');
        }
        return filas.toString();
    }

    /** Taps the first row and presses the positive button of the dialog that it opens. */
    private void tocarYAceptar(principal activity, int lista, String boton) throws InterruptedException {
        // Clears earlier dialogs so the wait below can only succeed on the dialog opened by this
        // tap, for instance on the second of two calls in a row.
        ShadowAlertDialog.reset();
        ListView vista = activity.findViewById(lista);
        // Clicks position 0 with no row view and id 0.
        vista.performItemClick(null, 0, 0);
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button's label shows which dialog opened, for example "Agregar" in sesiones
        // and "Eliminar" in agenda.
        assertEquals(boton, dialogo.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper; a network task it starts stays queued
        // until the next esperar.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void abreConInicioYElMenuLateral() throws Exception {
        principal activity = abrir();
        NavigationView nav = activity.findViewById(R.id.nav_view);

        assertTrue(filas(activity, R.id.tablaPrincipal).contains("- Inauguración"));
        assertTrue(nav.getMenu().findItem(R.id.agenda).isVisible());
        // The administrador item stays hidden when ConServidor has stored only "Servidor" in the
        // preferences.
        assertFalse(nav.getMenu().findItem(R.id.administrador).isVisible());

        menuLateral(activity, R.id.patrocinadores);
        esperar(() -> activity.getVisibleFragment() instanceof patrocinadores);
        // The fragment on screen is expected to carry the tag "PATROCINADORES".
        assertEquals("PATROCINADORES", activity.getVisibleFragment().getTag());
    }

    @Test
    public void inicioListaTodosLosEventos() throws Exception {
        principal activity = abrir();

        ListView lista = activity.findViewById(R.id.tablaPrincipal);
        assertEquals(12, lista.getAdapter().getCount());
        // Each item is one string of four "- " lines, title, description, time and place, joined
        // by '\n' with no trailing newline.
        assertEquals("- Inauguración\n- Apertura del congreso\n- 09:00\n- Salón Principal",
                lista.getAdapter().getItem(0));
    }

    @Test
    public void programaListaElDiaYElMenuLoCambia() throws Exception {
        principal activity = abrir();

        menuLateral(activity, R.id.programa);
        esperar(() -> filas(activity, R.id.tablaPrograma).contains("- Inauguración"));
        // The first day shown has 4 events, and the other day's "Conferencia magistral" is absent.
        assertEquals(4, activity.<ListView>findViewById(R.id.tablaPrograma).getAdapter().getCount());
        assertFalse(filas(activity, R.id.tablaPrograma).contains("- Conferencia magistral"));

        // clickMenuItem picks an options-menu item, here the day to list.
        shadowOf(activity).clickMenuItem(R.id.viernes);
        esperar(() -> filas(activity, R.id.tablaPrograma).contains("- Conferencia magistral"));
        assertFalse(filas(activity, R.id.tablaPrograma).contains("- Inauguración"));

        // The user moves on before the answer comes: it must not be applied to the new screen.
        shadowOf(activity).clickMenuItem(R.id.jueves);
        // The jueves request is still queued when sesiones opens. esperar then runs it and
        // sesiones' request on the single task thread in queue order, and passes only once
        // sesiones' own rows show.
        menuLateral(activity, R.id.sesiones);
        esperar(() -> filas(activity, R.id.tablaSesiones).contains("- Redes neuronales"));
    }

    @Test
    public void sesionesAgregaElEventoUnaVez() throws Exception {
        principal activity = abrir();
        // Written after abrir, so the stored list holds only id 0 when the tapping begins.
        preferencias.edit().putString("Eventos", "0").commit();

        menuLateral(activity, R.id.sesiones);
        esperar(() -> filas(activity, R.id.tablaSesiones).contains("- Redes neuronales"));
        tocarYAceptar(activity, R.id.tablaSesiones, "Agregar");
        // A second tap on the same row must not add the id again: "0" becomes "0,2", not "0,2,2".
        tocarYAceptar(activity, R.id.tablaSesiones, "Agregar");

        assertEquals("0,2", preferencias.getString("Eventos", ""));
    }

    @Test
    public void agendaListaLoDelDiaYEliminar() throws Exception {
        principal activity = abrir();
        // Three ids are stored, but agenda lists only those of the day shown; the row expected
        // below has its time line without the "- " prefix, unlike the other lists.
        preferencias.edit().putString("Eventos", "0,2,6").commit();

        menuLateral(activity, R.id.agenda);
        esperar(() -> !filas(activity, R.id.tablaAgenda).isEmpty());
        assertEquals("- Redes neuronales\n- Sesión de ponencias\n11:00\n- Salón A\n", filas(activity, R.id.tablaAgenda));

        // Removing the only row's event turns "0,2,6" into "0,6": only the tapped id is dropped
        // and the others keep their order.
        tocarYAceptar(activity, R.id.tablaAgenda, "Eliminar");
        assertEquals("0,6", preferencias.getString("Eventos", ""));
        // Once the day has nothing left, the list reloads with a placeholder row starting "No se
        // ha programado".
        esperar(() -> filas(activity, R.id.tablaAgenda).startsWith("No se ha programado"));
    }

    @Test
    public void meetRegistraUnaSolaVez() throws Exception {
        principal activity = abrir();
        preferencias.edit().putString("idUsuario", "1").commit();

        menuLateral(activity, R.id.meet);
        esperar(() -> filas(activity, R.id.tablaMeet).contains("- Taller de robótica"));

        tocarYAceptar(activity, R.id.tablaMeet, "Registrar");
        // The success title appears only after the queued registration request has been answered.
        esperar(() -> "Registro Exitoso".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // The list reloads on the day shown, Thursday.
        esperar(() -> filas(activity, R.id.tablaMeet).contains("-Cupo:1/2"));
        assertTrue(filas(activity, R.id.tablaMeet).contains("- Taller de robótica"));

        // A second registration: the stand-in refuses it, and no success shows.
        tocarYAceptar(activity, R.id.tablaMeet, "Registrar");
        // Keeps the Registrar confirmation; if any alert opens later, the latest dialog no longer
        // matches it.
        AlertDialog registrar = ShadowAlertDialog.getLatestAlertDialog();
        // Clearing the adapter makes the next wait depend on a fresh load, not on rows left from
        // before.
        activity.<ListView>findViewById(R.id.tablaMeet).setAdapter(null);
        shadowOf(activity).clickMenuItem(R.id.jueves); // runs after the registration, on the same executor
        esperar(() -> filas(activity, R.id.tablaMeet).contains("-Cupo:1/2"));
        assertEquals(registrar, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void salirReiniciaElPerfilYVuelveAlLogin() throws Exception {
        // Seeds a logged-in profile with two stored events before opening, so the reset to the
        // first-start values is visible.
        preferencias.edit().putString("Status", "I").putString("idUsuario", "1").putString("Eventos", "0,2").commit();
        principal activity = abrir();

        menuLateral(activity, R.id.salir);
        esperar(activity::isFinishing);

        Intent siguiente = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), siguiente.getComponent().getClassName());
        assertEquals("C", preferencias.getString("Status", ""));
        assertEquals("C", preferencias.getString("idUsuario", ""));
        assertEquals("0", preferencias.getString("Eventos", ""));
    }

    @Test
    public void socialAbreLaPaginaDeFacebook() throws Exception {
        principal activity = abrir();

        // No esperar is needed: the intent is expected to start within the menu handler itself.
        menuLateral(activity, R.id.social);

        Intent siguiente = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, siguiente.getAction());
        assertEquals("fb://page/?id=000000000000000", siguiente.getDataString());
        // Exactly one activity was started by the menu item.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

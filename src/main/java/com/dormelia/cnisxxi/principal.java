/*
 * Shows a conference schedule in a navigation drawer activity, swapping tagged fragments into one
 * content area and filling each fragment's list from a single POST endpoint whose address comes
 * from the "Servidor" preference. Drawer picks and options-menu day picks both end in actualizar,
 * which sends an action code and a day code, then on the UI thread keeps the matching rows and
 * picks a row layout by asking which tagged fragment is visible. Tapping a row leads to
 * crearAlertaAgenda, which either edits the comma-separated "Eventos" preference or registers the
 * user for a session through another request. The field diaSeleccionado remembers the last chosen
 * day so later reloads use it, and salir clears the stored session data and returns to
 * MainActivity.
 */
package com.dormelia.cnisxxi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as the listener for its own drawer menu; onCreate registers it on the NavigationView.
 */
public class principal extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    ListAdapter adapter;
    private List<String> data;
    /**
     * Last day picked, held as "jueves", "viernes" or "sabado". After an agenda removal or a meet
     * registration it is mapped back to the day codes "21", "22" and "23" to reload the same day.
     * onCreate and the meet and agenda drawer items set it to "jueves".
     */
    String diaSeleccionado="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_principal);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // The toggle ties the toolbar's home button to the drawer. syncState makes the icon match
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        // Drawer item taps go to onNavigationItemSelected in this class.
        navigationView.setNavigationItemSelectedListener(this);

        FragmentManager fm = getSupportFragmentManager();
        // Fragment tags matter: later code finds each screen with findFragmentByTag and compares
        // it with getVisibleFragment to decide what to load and how to draw it.
        fm.beginTransaction().replace(R.id.content_principal, new Inicio(),"INICIO").commit();
        // First load uses action "EA" and day "0". In actualizar, "0" keeps rows of every day
        // unless the meet screen is visible. The response is dropped if tablaPrincipal is not in
        // the layout when it arrives.
        actualizar("EA",R.id.tablaPrincipal,"0","");
        SharedPreferences myPreferences= PreferenceManager.getDefaultSharedPreferences(principal.this);
        SharedPreferences.Editor myEditor = myPreferences.edit();
        String Rol=myPreferences.getString("Rol","0");
        diaSeleccionado="jueves";
        Menu menu = navigationView.getMenu();
        MenuItem menuItemAdmin = menu.findItem(R.id.administrador);
        // Hides the administrator drawer entry. No code in this class makes it visible again.
        menuItemAdmin.setVisible(false);
    }

    /**
     * Walks the manager's fragment list in order and returns the first one that is non-null and
     * visible, or null when none is. Callers compare the result by reference with fragments found
     * by tag.
     */
    public Fragment getVisibleFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        if(fragments != null){
            for(Fragment fragment : fragments){
                if(fragment != null && fragment.isVisible())
                    return fragment;
            }
        }
        return null;
    }

    /**
     * Returning true lets the options menu be displayed. The day items are left as they are.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem jueves = menu.findItem(R.id.jueves);
        MenuItem viernes = menu.findItem(R.id.viernes);
        MenuItem sabado = menu.findItem(R.id.sabado);

        return true;
    }



    /**
     * Fetches events and shows them in the ListView whose id is idTabla. accion selects the server
     * action, for example "PG", "SE" or "Age". dia is the day code a row's IdDia must equal, with
     * "0" accepted as any day except on the meet screen. eventosGuardados is sent as the "eventos"
     * field; agenda callers fill it with the stored ids. The work runs in an AsyncTask, so the
     * method returns at once and the list changes later on the UI thread.
     */
    public void actualizar(final String accion, final int idTabla, final String dia,final String eventosGuardados)
    {


        final String[][] eventos = new String[1][];
        eventos[0] = new String[]{ "Sin eventos Programados"};

        AsyncTask<Void, Void, String> task=(new AsyncTask<Void, Void, String>() {

            String resultado="";
            JSONArray jsonArray;

            @Override
            protected String doInBackground(Void... params) {
                String res = null;
                // The form is multipart. The "eventos" part is sent even when eventosGuardados is
                // empty.
                RequestBody formBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("accion", accion)
                        .addFormDataPart("eventos", eventosGuardados)
                        .build();

                OkHttpClient client = new OkHttpClient();

                // The URL is read from the "Servidor" preference, with a built-in fallback when it
                // is unset. The later post(formBody) call replaces the empty body given to method,
                // so the form is what gets sent.
                Request request = new Request.Builder().url(PreferenceManager.getDefaultSharedPreferences(principal.this).getString("Servidor", "http://www.backend.example/addUserH17.php"))
                        .method("POST", RequestBody.create(null, new byte[0]))
                        .post(formBody)
                        .build();

                try {
                    // execute blocks, which is acceptable because doInBackground runs off the main
                    // thread. A network or JSON parsing failure jumps to the catch blocks below,
                    // which only print it, so the list keeps what it showed before.
                    Response response = client.newCall(request).execute();
                    res = response.body().string();
                    jsonArray = new JSONArray(res);

                    // Views may only be touched on the main thread, so row building and adapter
                    // setup are posted there. jsonArray is a field of the task so this Runnable
                    // can read it.
                    principal.this.runOnUiThread(new Runnable() {
                        public void run() {
                            // The user has moved to another screen: this answer's table is gone.
                            if (findViewById(idTabla) == null) return;

                            // eventos and idEventos are appended together, so list position i
                            // always pairs with idEventos.get(i) in the click handlers.
                            ArrayList<String> eventos = new ArrayList<String>();
                            final ArrayList<String> idEventos = new ArrayList<String>();
                            // These tag lookups give the instances compared with
                            // getVisibleFragment below. The comparison decides which JSON fields
                            // are read and which row layout is used.
                            FragmentManager fm = getSupportFragmentManager();
                            final Fragment fragmentMeet = fm.findFragmentByTag("MEET");
                            final Fragment fragmentAgenda = fm.findFragmentByTag("AGENDA");
                            final Fragment fragmentPrograma = fm.findFragmentByTag("PROGRAMA");
                            final Fragment fragmentSesiones = fm.findFragmentByTag("SESIONES");
                            final Fragment fragmentPlenarias = fm.findFragmentByTag("PLENARIAS");
                            final Fragment fragmentMesas = fm.findFragmentByTag("MESAS");
                            final Fragment fragmentInicio = fm.findFragmentByTag("INICIO");
                            final Fragment fragmentPatrocinadores = fm.findFragmentByTag("PATROCINADORES");
                            final Fragment fragmentAdmin = fm.findFragmentByTag("ADMINISTRADOR");

                            // Each array element is one event object. A missing key throws
                            // JSONException, which skips only that element and keeps the loop
                            // going.
                            for (int x=0;x<jsonArray.length();x++) {
                                String titulo,descripcion,hInicio,hFin,idEvento,idDia;

                                try {
                                    titulo="- "+jsonArray.getJSONObject(x).get("Titulo").toString();
                                    System.out.println(jsonArray);
                                    idDia=jsonArray.getJSONObject(x).get("IdDia").toString();
                                    descripcion="- "+jsonArray.getJSONObject(x).get("Descripcion").toString();
                                    idEvento=jsonArray.getJSONObject(x).get("IdEvento").toString();
                                    String salon,horas,minutos;

                                    // Agenda responses give the start time as separate Horas and
                                    // Minutos and the room as Lugares; for example, Horas "9" and
                                    // Minutos "30" become "9:30". Other screens read a ready-made
                                    // HInicio and IdLugar, each prefixed with "- ".
                                    if(fragmentAgenda==getVisibleFragment()){
                                        horas=jsonArray.getJSONObject(x).get("Horas").toString();
                                        minutos=jsonArray.getJSONObject(x).get("Minutos").toString();
                                        salon="- Salón "+jsonArray.getJSONObject(x).get("Lugares").toString();
                                        hInicio=horas+":"+minutos;
                                    }else{
                                        hInicio="- "+jsonArray.getJSONObject(x).get("HInicio").toString();
                                        salon="- Salón "+jsonArray.getJSONObject(x).get("IdLugar").toString();
                                    }
                                    // Meet rows also show occupancy as Ocupado over cupo; for
                                    // example, Ocupado "12" and cupo "30" give "-Cupo:12/30".
                                    // These rows need an exact day match, so "0" matches nothing
                                    // here.
                                    if(fragmentMeet==getVisibleFragment()) {
                                        final String cupo,ocupado;
                                        cupo = jsonArray.getJSONObject(x).get("cupo").toString();
                                        ocupado = jsonArray.getJSONObject(x).get("Ocupado").toString();
                                        if (dia.equals(idDia)) {
                                            eventos.add(titulo + "\n" + descripcion + "\n" + hInicio + "\n" +
                                                    salon + "\n" + "-Cupo:" + ocupado + "/" + cupo);
                                            idEventos.add(idEvento);
                                        }
                                    }else {
                                        // Other screens accept an exact day match or the wildcard
                                        // "0". With dia "22", a row whose IdDia is "21" is
                                        // skipped; with dia "0", the same row is kept.
                                        if (dia.equals(idDia)||dia.equals("0")) {
                                            eventos.add(titulo + "\n" + descripcion + "\n" + hInicio + "\n" +
                                                    salon);
                                            idEventos.add(idEvento);
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                            // When no row matched, one explanatory row is shown instead. idEventos
                            // stays empty, so the click handlers ignore taps on that row.
                            if (eventos.isEmpty()){
                                eventos.add("No se ha programado ningún evento en este horario, verifique en otros días");
                            }
                            // Row layout per screen: programa and meet use listablanca, sesiones
                            // and agenda use listablanca2, plenarias uses listablanca3, and mesas
                            // uses listablanca4. Any other visible fragment falls back to
                            // listablanca3.
                            ListAdapter adapter = null;
                            if(fragmentPrograma==getVisibleFragment()){
                                adapter = new ArrayAdapter<String>(principal.this,  R.layout.listablanca, eventos);
                            }else if (fragmentSesiones==getVisibleFragment()){
                                adapter = new ArrayAdapter<String>(principal.this,  R.layout.listablanca2, eventos);
                            }else if (fragmentPlenarias==getVisibleFragment()){
                                adapter = new ArrayAdapter<String>(principal.this,  R.layout.listablanca3, eventos);
                            }else if (fragmentMesas==getVisibleFragment()){
                                adapter = new ArrayAdapter<String>(principal.this,  R.layout.listablanca4, eventos);
                            }else if (fragmentMeet==getVisibleFragment()){
                                adapter = new ArrayAdapter<String>(principal.this,  R.layout.listablanca, eventos);
                                ListView listView = findViewById(idTabla);

                                listView.setAdapter(adapter);
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                    @Override
                                    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                                        if (!idEventos.isEmpty()){
                                            crearAlertaAgenda("Agregar a agenda","¿Desea agregar a su agenda este evento?",idEventos.get(position));

                                        }
                                    }
                                });
                            }else if(fragmentAgenda==getVisibleFragment()){
                                adapter = new ArrayAdapter<String>(principal.this,  R.layout.listablanca2, eventos);
                            }
                            else{
                                adapter = new ArrayAdapter<String>(principal.this,  R.layout.listablanca3, eventos);
                            }

                                // These lines run for every branch above, meet included. They
                                // attach the chosen adapter and the tap handler to the table
                                // checked at the top of run.
                                ListView listView = findViewById(idTabla);
                                listView.setAdapter(adapter);
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                    @Override
                                    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                                        // Passes the id at the tapped position. crearAlertaAgenda
                                        // then decides from the visible fragment whether the tap
                                        // adds to the agenda, removes from it, registers, or does
                                        // nothing.
                                        if (!idEventos.isEmpty()){
                                            crearAlertaAgenda("Agregar a agenda","¿Desea agregar a su agenda este evento?",idEventos.get(position));

                                        }
                                    }
                                });
                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return res;
            }

        }).execute();
    }

    void fillData() {
        for (int i = 1; i <= 20; i++) {
            data.add("Heading" + i);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.principal, menu);
        // Returning true shows the inflated menu. Its jueves, viernes and sabado items are handled
        // in onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Day items reload the list of whichever fragment is currently visible.
        int id = item.getItemId();
        FragmentManager fm = getSupportFragmentManager();
        final Fragment fragmentPrograma = fm.findFragmentByTag("PROGRAMA");
        final Fragment fragmentSesiones = fm.findFragmentByTag("SESIONES");
        final Fragment fragmentPlenarias = fm.findFragmentByTag("PLENARIAS");
        final Fragment fragmentMesas = fm.findFragmentByTag("MESAS");
        final Fragment fragmentMeet = fm.findFragmentByTag("MEET");
        final Fragment fragmentAgenda = fm.findFragmentByTag("AGENDA");
        final Fragment fragmentInicio = fm.findFragmentByTag("INICIO");
        final Fragment fragmentPatrocinadores = fm.findFragmentByTag("PATROCINADORES");
        final Fragment fragmentAdmin = fm.findFragmentByTag("ADMINISTRADOR");
        SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(principal.this);
        SharedPreferences.Editor myEditor = myPreferences.edit();
        // Stored agenda ids, or "0" when nothing is saved. They are sent only with the agenda
        // action "Age".
        String eventos=myPreferences.getString("Eventos","0");

        // Each day item maps to a server day code: jueves "21", viernes "22", sabado "23". Each
        // screen reloads with the same action code the drawer uses when opening it, so changing
        // day keeps the screen's kind of list.
        if (id == R.id.jueves) {
            diaSeleccionado="jueves";
            if(fragmentPrograma==getVisibleFragment()) {
                actualizar("PG", R.id.tablaPrograma,"21","");
            }
            if(fragmentSesiones==getVisibleFragment()) {
                actualizar("SE", R.id.tablaSesiones,"21","");
            }
            if(fragmentPlenarias==getVisibleFragment()) {
                actualizar("SP", R.id.tablaPlenarias,"21","");
            }
            if(fragmentMesas==getVisibleFragment()) {
                actualizar("MR", R.id.tablaMesas,"21","");
            }if(fragmentMeet==getVisibleFragment()) {
                actualizar("SEsp", R.id.tablaMeet,"21","");
            }if(fragmentAgenda==getVisibleFragment()) {
                actualizar("Age", R.id.tablaAgenda,"21",eventos);
            }
        }

        // Same as the jueves block, with day code "22".
        if (id == R.id.viernes) {
            diaSeleccionado="viernes";
            if(fragmentPrograma==getVisibleFragment()) {
                actualizar("PG", R.id.tablaPrograma,"22","");
            }
            if(fragmentSesiones==getVisibleFragment()) {
                actualizar("SE", R.id.tablaSesiones,"22","");
            }
            if(fragmentPlenarias==getVisibleFragment()) {
                actualizar("SP", R.id.tablaPlenarias,"22","");
            }
            if(fragmentMesas==getVisibleFragment()) {
                actualizar("MR", R.id.tablaMesas,"22","");
            }if(fragmentMeet==getVisibleFragment()) {
                actualizar("SEsp", R.id.tablaMeet,"22","");
            }if(fragmentAgenda==getVisibleFragment()) {
                actualizar("Age", R.id.tablaAgenda,"22",eventos);
            }
        }

        // Same as the jueves block, with day code "23".
        if (id == R.id.sabado) {
            diaSeleccionado="sabado";
            if(fragmentPrograma==getVisibleFragment()) {
                actualizar("PG", R.id.tablaPrograma,"23","");
            }
            if(fragmentSesiones==getVisibleFragment()) {
                actualizar("SE", R.id.tablaSesiones,"23","");
            }
            if(fragmentPlenarias==getVisibleFragment()) {
                actualizar("SP", R.id.tablaPlenarias,"23","");
            }
            if(fragmentMesas==getVisibleFragment()) {
                actualizar("MR", R.id.tablaMesas,"23","");
            }if(fragmentMeet==getVisibleFragment()) {
                actualizar("SEsp", R.id.tablaMeet,"23","");
            }if(fragmentAgenda==getVisibleFragment()) {
                actualizar("Age", R.id.tablaAgenda,"23",eventos);
            }
        }

        // Always hands the item to the superclass and returns its answer, even after a day item
        // has been handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each drawer entry replaces the content fragment under a fixed tag. List screens then request
     * Thursday's list at once with day "21". commit is asynchronous and the response is handled
     * later on the UI thread, where the guard in actualizar drops it if the target table is
     * missing.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        FragmentManager fm = getSupportFragmentManager();


        if (id == R.id.inicio) {
            fm.beginTransaction().replace(R.id.content_principal,new Inicio(),"INICIO").commit();
        } else if (id == R.id.programa) {
            fm.beginTransaction().replace(R.id.content_principal,new programa(),"PROGRAMA").commit();
            actualizar("PG", R.id.tablaPrograma,"21","");
        } else if (id == R.id.sesiones) {
            fm.beginTransaction().replace(R.id.content_principal,new sesiones(),"SESIONES").commit();
            actualizar("SE", R.id.tablaSesiones,"21","");
        }else if (id == R.id.plenarias) {
            fm.beginTransaction().replace(R.id.content_principal,new plenarias(),"PLENARIAS").commit();
            actualizar("SP", R.id.tablaPlenarias,"21","");
        } else if (id == R.id.mesas) {
            fm.beginTransaction().replace(R.id.content_principal,new mesas(),"MESAS").commit();
            actualizar("MR", R.id.tablaMesas,"21","");
        }  else if (id == R.id.meet) {
            fm.beginTransaction().replace(R.id.content_principal,new meet(),"MEET").commit();
            actualizar("SEsp", R.id.tablaMeet,"21","");
            diaSeleccionado="jueves";
        }else if (id == R.id.agenda) {
            fm.beginTransaction().replace(R.id.content_principal,new agenda(),"AGENDA").commit();
            SharedPreferences myPreferences= PreferenceManager.getDefaultSharedPreferences(principal.this);
            SharedPreferences.Editor myEditor = myPreferences.edit();
            String eventos=myPreferences.getString("Eventos","0");
            // Agenda sends the stored comma-separated ids as the eventos field, read fresh from
            // preferences at each opening.
            actualizar("Age", R.id.tablaAgenda,"21",eventos);
            diaSeleccionado="jueves";

        } else if (id == R.id.patrocinadores) {
            fm.beginTransaction().replace(R.id.content_principal,new patrocinadores(),"PATROCINADORES").commit();
        } else if (id == R.id.social) {
            try {
                // Tries the native app link first. If no activity can handle it, startActivity
                // throws and the catch opens the web page instead.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/?id=000000000000000"));
                startActivity(intent);
            } catch (Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExamplePage")));
            }
        } else if (id == R.id.salir) {
            // salir finishes asynchronously, so the drawer below is still closed before the logout
            // request completes.
            salir();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Closes the drawer after every selection, including the external link and logout.
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the item as handled, so the drawer shows it as selected.
        return true;
    }

    /**
     * Back closes the whole activity. The fragment replacements above are never added to a back
     * stack, so there is nothing to step back through.
     */
    public void onBackPressed() {
        finish();
    }

    /**
     * Shows a one-button dialog. Posting through runOnUiThread lets code on a background thread
     * call it. The first argument becomes the message and the second the title.
     */
    private void crearAlerta(final String mensaje,final String titulo){
        runOnUiThread(new Runnable(){
            public void run(){
                InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                AlertDialog.Builder myAlert= new AlertDialog.Builder(principal.this);
                myAlert.setMessage(mensaje)
                        .setTitle(titulo)
                        .setPositiveButton("Aceptar",null)
                        .create();
                myAlert.show();
            }
        });
    }
    /**
     * Logs out by posting action "S" with the stored user id. For each element of the JSON array
     * that comes back, it resets the session preferences, opens MainActivity and finishes this
     * activity. If the request fails or the array is empty, the user stays here and the stored
     * data is unchanged.
     */
    public void salir() {


    AsyncTask<Void, Void, String> task=( new AsyncTask<Void, Void, String>() {
        JSONArray jsonArray;
        String resultado="";
        // These field initializers run when the task object is created, on the thread that calls
        // salir. idUsuario is therefore read before the request starts, with "C" when no id is
        // stored.
        SharedPreferences myPreferences= PreferenceManager.getDefaultSharedPreferences(principal.this);
        final SharedPreferences.Editor myEditor = myPreferences.edit();
        String idUsuario=myPreferences.getString("idUsuario","C");

        @Override
        protected String doInBackground(Void... params) {
            String res = null;


            RequestBody formBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("accion", "S")
                    .addFormDataPart("IdUsuario", idUsuario)
                    .build();

            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder().url(myPreferences.getString("Servidor", "http://www.backend.example/addUserH17.php"))
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBody)
                    .build();

            try {
                Response response = client.newCall(request).execute();
                res = response.body().string();
                jsonArray = new JSONArray(res);

                principal.this.runOnUiThread(new Runnable() {
                    public void run() {
                        String res,status;
                        for (int x=0;x<jsonArray.length();x++) {

                            try {
                                res=("- "+jsonArray.getJSONObject(x).get("resultado").toString());
                                SharedPreferences myPreferences= PreferenceManager.getDefaultSharedPreferences(principal.this);
                                SharedPreferences.Editor myEditor = myPreferences.edit();
                                // Writes the same defaults the class uses when reading, "C" for
                                // ids and "0" for Eventos, which leaves no session data behind.
                                // commit writes synchronously before the next activity starts.
                                myEditor.putString("idUsuario", "C");
                                myEditor.putString("Rol", "");
                                myEditor.putString("Apellidos", "");
                                myEditor.putString("Nombre", "");
                                myEditor.putString("Status", "C");
                                myEditor.putString("Eventos", "0");
                                myEditor.commit();
                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                // Finishing right after starting MainActivity keeps this screen
                                // out of the back path. With more than one array element, these
                                // steps repeat for each one.
                                startActivityForResult(intent, 0);
                                finish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return res;
        }


    }).execute();

}

    /**
     * Called from a list tap with that row's event id. On the UI thread it chooses a dialog from
     * the visible fragment. On sesiones it offers to add the id to the stored agenda, on agenda to
     * remove it, and on meet to register for the session through the server. On any other screen
     * no dialog appears.
     */
    private void crearAlertaAgenda(final String mensaje,final String titulo,final String idEvento){


        runOnUiThread(new Runnable(){
            public void run(){
                FragmentManager fm = getSupportFragmentManager();
                final Fragment fragmentAgenda = fm.findFragmentByTag("AGENDA");
                final Fragment fragmentSesiones = fm.findFragmentByTag("SESIONES");
                final Fragment fragmentMeet = fm.findFragmentByTag("MEET");
                final Fragment fragmentPlenarias = fm.findFragmentByTag("PLENARIAS");
                SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(principal.this);
                SharedPreferences.Editor myEditor = myPreferences.edit();
                String eventos=myPreferences.getString("Eventos","0");
                InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                final AlertDialog.Builder myAlert= new AlertDialog.Builder(principal.this);
                if (fragmentSesiones==getVisibleFragment()) {
                    myAlert.setMessage(mensaje)
                            .setTitle(titulo)
                            .setPositiveButton("Agregar", new DialogInterface.OnClickListener(){

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    boolean repetido=false;
                                    SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(principal.this);
                                    SharedPreferences.Editor myEditor = myPreferences.edit();
                                    String eventos=myPreferences.getString("Eventos","0");
                                    // Eventos stores ids separated by commas and reads as "0" when
                                    // unset. Splitting lets the duplicate check compare whole ids,
                                    // so "5" does not match inside "15".
                                    String[] eventosAgenda = eventos.split(",");
                                    for (int i = 0; i < eventosAgenda.length; i++) {
                                        if (eventosAgenda[i].equals(idEvento)){
                                            repetido=true;
                                        }
                                    }
                                    if (repetido==false) {
                                        // Example: a stored "0,12" plus idEvento "15" becomes
                                        // "0,12,15". Tapping event 12 again finds it, so the
                                        // string is not changed.
                                        myEditor.putString("Eventos",eventos+","+idEvento);
                                        myEditor.commit();
                                        eventos=myPreferences.getString("Eventos","0");
                                    }
                                }
                            })
                            .setNegativeButton("Cancelar",null)
                            .create();
                    myAlert.show();
                }else if(fragmentAgenda==getVisibleFragment()){
                    myAlert.setMessage("¿Desea eliminar esta sesión de su agenda?")
                            .setTitle("Eliminar de agenda")
                            .setPositiveButton("Eliminar", new DialogInterface.OnClickListener(){

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Rebuilds the list without every entry equal to idEvento,
                                    // keeping the order and putting commas only between kept
                                    // items. "0,12,15" minus "12" gives "0,15", and a stored "12"
                                    // alone gives an empty string.
                                    String arreglo="";
                                    SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(principal.this);
                                    SharedPreferences.Editor myEditor = myPreferences.edit();
                                    String eventos=myPreferences.getString("Eventos","0");
                                    String[] eventosAgenda = eventos.split(",");
                                    for (int i = 0; i < eventosAgenda.length; i++) {
                                        if (!eventosAgenda[i].equals(idEvento)) {
                                            if (arreglo.length()>0){
                                                arreglo+=","+eventosAgenda[i];
                                            }else{
                                                arreglo=eventosAgenda[i];
                                            }
                                        }
                                    }
                                    myEditor.putString("Eventos",arreglo);
                                    myEditor.commit();
                                    eventos=myPreferences.getString("Eventos","0");
                                    // Reloads the agenda for the last picked day, using the same
                                    // name-to-code mapping as onOptionsItemSelected. Any other
                                    // value in diaSeleccionado reloads nothing.
                                    if(diaSeleccionado.equals("jueves")) {
                                        actualizar("Age", R.id.tablaAgenda,"21",eventos);
                                    }
                                    if(diaSeleccionado.equals("viernes")) {
                                        actualizar("Age", R.id.tablaAgenda,"22",eventos);
                                    }
                                    if(diaSeleccionado.equals("sabado")) {
                                        actualizar("Age", R.id.tablaAgenda,"23",eventos);
                                    }

                                }
                            })
                            .setNegativeButton("Cancelar",null)
                            .create();
                    myAlert.show();
                }else if(fragmentPlenarias!=getVisibleFragment()&&fragmentMeet==getVisibleFragment()){
                    // The background step only posts the dialog building back to the UI thread,
                    // where AlertDialog must be built and shown. The network request starts only
                    // after the user taps Registrar.
                    AsyncTask<Void, Void, String> task2= (new AsyncTask<Void, Void, String>() {
                        JSONArray jsonArray;
                        String resultado="";

                        @Override
                        protected String doInBackground(Void... params) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        myAlert.setMessage("¿Desea registrarse en esta sesión? Sólo podrá elegir una sesión")
                                                .setTitle("Registrar")
                                                .setNegativeButton("Cancelar",null)
                                                .setPositiveButton("Registrar", new DialogInterface.OnClickListener(){

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Registration request: action "Re" with the stored
                                                        // user id and the tapped event id. It follows the
                                                        // same pattern as salir, reading preferences when
                                                        // the task is created.
                                                        AsyncTask<Void, Void, String> task=( new AsyncTask<Void, Void, String>() {
                                                            JSONArray jsonArray;
                                                            String resultado="";
                                                            SharedPreferences myPreferences= PreferenceManager.getDefaultSharedPreferences(principal.this);
                                                            final SharedPreferences.Editor myEditor = myPreferences.edit();
                                                            String idUsuario=myPreferences.getString("idUsuario","C");

                                                            @Override
                                                            protected String doInBackground(Void... params) {
                                                                String res = null;


                                                                RequestBody formBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                                                                        .addFormDataPart("accion", "Re")
                                                                        .addFormDataPart("IdUsuario", idUsuario)
                                                                        .addFormDataPart("IdEvento", idEvento)
                                                                        .build();

                                                                OkHttpClient client = new OkHttpClient();

                                                                Request request = new Request.Builder().url(myPreferences.getString("Servidor", "http://www.backend.example/addUserH17.php"))
                                                                        .method("POST", RequestBody.create(null, new byte[0]))
                                                                        .post(formBody)
                                                                        .build();

                                                                try {
                                                                    Response response = client.newCall(request).execute();
                                                                    res = response.body().string();
                                                                    jsonArray = new JSONArray(res);

                                                                    principal.this.runOnUiThread(new Runnable() {
                                                                        public void run() {
                                                                            String res,status;
                                                                            for (int x=0;x<jsonArray.length();x++) {

                                                                                try {
                                                                                    // Only a "resultado" equal to "OK" produces
                                                                                    // feedback. Then the success dialog shows and the
                                                                                    // meet list reloads for the selected day: viernes
                                                                                    // gives "22", sabado gives "23", and anything else
                                                                                    // gives "21". Any other answer shows nothing to the
                                                                                    // user.
                                                                                    if (jsonArray.getJSONObject(x).get("resultado").toString().equals("OK")){
                                                                                        crearAlerta("Registro Exitoso","Registro Exitoso");
                                                                                        actualizar("SEsp", R.id.tablaMeet,diaSeleccionado.equals("viernes")?"22":diaSeleccionado.equals("sabado")?"23":"21","");
                                                                                    }
                                                                                } catch (JSONException e) {
                                                                                    e.printStackTrace();
                                                                                }
                                                                            }
                                                                        }
                                                                    });

                                                                } catch (IOException e) {
                                                                    e.printStackTrace();
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                                return res;
                                                            }


                                                        }).execute();

                                                    }
                                                })
                                                .create();
                                        // The builder is shown only once the user has tapped a
                                        // meet row. Any exception while building it is printed and
                                        // no dialog appears.
                                        myAlert.show();

                                    }catch(Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            });
                            return null;
                        }


                    }).execute();

                }
            }
        });
}}

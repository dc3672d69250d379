/*
 * Handles sign-in: on launch it subscribes the device to a Firebase messaging topic and reads a
 * Status flag from default shared preferences, then either seeds blank user fields, jumps straight
 * to the principal screen when a session is recorded, or leaves the login form showing. Pressing
 * the start button runs an AsyncTask that posts the typed user and password as a multipart form to
 * a server address taken from preferences, parses a JSON array reply and branches on its result
 * code. On success the user fields and Status are saved and principal opens; other codes raise an
 * alert through crearAlerta, which marshals back to the UI thread.
 */
package com.dormelia.cnisxxi;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.Thing;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;

public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate and read both by the login task, which copies their text, and by
     * crearAlerta, which uses their window tokens to dismiss the keyboard.
     */
    TextView lblUsuario;
    EditText etusuario;
    EditText etpassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        etusuario = findViewById(R.id.txt_Usuario);
        etpassword = findViewById(R.id.txt_Password);

        FirebaseMessaging.getInstance().subscribeToTopic("XXICNIS");
        final SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor myEditor = myPreferences.edit();


        // A missing Status reads as N and triggers the seeding below; I, written after a
        // successful login, routes straight to principal; any other value, such as the seeded C,
        // leaves the login form in place.
        String status = myPreferences.getString("Status", "N");
        String Rol=myPreferences.getString("Rol","N");

        System.out.println("Status" + status);

        if(status.equals("N")) {
            myEditor.putString("idUsuario", "C");
            myEditor.putString("Rol", "");
            myEditor.putString("Apellidos", "");
            myEditor.putString("Nombre", "");
            myEditor.putString("Status", "C");
            myEditor.putString("Eventos", "0");
            myEditor.commit();
        }
        else if (status.equals("I")) {
            String tipo=myPreferences.getString("tipo","N");
            System.out.println(tipo);

            Intent intent = new Intent(getApplicationContext(), principal.class);
            startActivityForResult(intent, 0);
            finish();
        }

        TextView lblMensaje = findViewById(R.id.lblMensaje);
        Button btnIniciar = findViewById(R.id.btn_Iniciar);

        btnIniciar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AsyncTask<Void, Void, String> taskIniciar = new AsyncTask<Void, Void, String>() {

                    // These initializers run when the task is constructed inside onClick on the UI
                    // thread, so the credentials are captured at tap time, before doInBackground
                    // starts.
                    String usuario = etusuario.getText().toString();
                    String contrasena = etpassword.getText().toString();
                    String resultado = "";
                    JSONArray jsonArray;


                    @Override
                    protected String doInBackground(Void... params) {

                        String responseBody = null;


                        RequestBody reqBody = new MultipartBody.Builder().setType(MultipartBody.FORM).
                                addFormDataPart("accion", "L").addFormDataPart("user", usuario).addFormDataPart("password", contrasena).build();

                        OkHttpClient httpsClient = new OkHttpClient();
                        // The Servidor preference overrides the default endpoint, and post()
                        // replaces the empty body given to method(), so the multipart form is what
                        // gets sent.
                        Request request = new Request.Builder().url(myPreferences.getString("Servidor", "https://www.login-service.example/addUserH17.php")).method(
                                "POST", RequestBody.create(null, new byte[0])
                        ).post(reqBody).build();
                        try {

                            // execute() blocks until the reply arrives; it runs on the task's
                            // background thread, not the UI thread.
                            Response response = httpsClient.newCall(request).execute();
                            responseBody = response.body().string();
                            jsonArray=new JSONArray(responseBody);

                            // Only the last element's resultado survives the loop; for example, a
                            // reply of [{resultado:T},{resultado:E}] ends with E. An empty array
                            // leaves it as the empty string, which falls to the final else.
                            for(int f=0;f<jsonArray.length();f++) {
                                resultado = jsonArray.getJSONObject(f).get("resultado").toString();
                            }
                            System.out.println(resultado);
                            if (resultado.equals("T")) {
                                crearAlerta("El usuario y/o contraseña es incorrecto", "No se ha iniciado sesión");
                            }
                            else if (resultado.equals("E")){

                                myEditor.putString("idUsuario", jsonArray.getJSONObject(0).get("id_rol").toString());
                                myEditor.putString("Rol", jsonArray.getJSONObject(0).get("tipo").toString());
                                myEditor.putString("Apellidos", jsonArray.getJSONObject(0).get("apellidos").toString());
                                myEditor.putString("Nombre", jsonArray.getJSONObject(0).get("nombre").toString());
                                myEditor.putString("Status", "I");
                                myEditor.putString("Eventos", "0");
                                myEditor.commit();

                                Intent intent = new Intent(getApplicationContext(), principal.class);
                                startActivityForResult(intent, 0);
                                finish();

                            }
                            else if (resultado.equals("J")){
                                crearAlerta("El usuario ya inició sesión en otro equipo", "No se ha iniciado sesión");
                            } else{
                                crearAlerta("El usuario y/o contraseña es incorrecto", "No se ha iniciado sesión");
                            }

                        } catch (IOException e) {
                            // Network and JSON failures are only printed: no alert appears and the
                            // method returns the raw body, or null if no reply was read.
                            e.printStackTrace();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                        return responseBody;
                    }
                };

                taskIniciar.execute();
            }


        });

    }


    /**
     * Callable from doInBackground since all view and dialog work is posted through runOnUiThread;
     * the keyboard is hidden from both fields before the dialog appears.
     */
    private void crearAlerta(final String mensaje, final String titulo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etusuario.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(etpassword.getWindowToken(), 0);


                AlertDialog.Builder myAlert = new AlertDialog.Builder(MainActivity.this);
                myAlert.setMessage(mensaje).setTitle(titulo).setPositiveButton("Aceptar",null).create();
                myAlert.show();
            }
        });
    }



    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("Main Page") // TODO: Define a title for the content shown.
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }
}

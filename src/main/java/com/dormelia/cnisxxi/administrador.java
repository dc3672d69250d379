/*
 * Fragment whose layout holds a title field and a send button; the fragment registers itself as
 * the button's click listener, and onClick dispatches on the view id, passing a fixed user and
 * message to sendNotificationToUser.
 */
package com.dormelia.cnisxxi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

public class administrador extends Fragment implements View.OnClickListener  {
    View mView;

    private EditText edttxt_titulo;
    private Button button_submit;


    public administrador() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        mView = inflater.inflate(R.layout.fragment_administrador, container, false);

        edttxt_titulo     = mView.findViewById(R.id.txtTitulo);
        button_submit       = mView.findViewById(R.id.btnSendNot);

        button_submit.setOnClickListener(this);

        return mView;
    }



    public static void sendNotificationToUser(String user, final String message) {

    }

    @Override
    public void onClick(View v) {
        // Switching on getId lets this one listener serve several buttons; ids not listed fall
        // through with no action.
        switch (v.getId()) {
            case R.id.btnSendNot:
                sendNotificationToUser("demo_user", "Hi there demo_user!");

                break;

            // Add more buttons handling here
        }
    }
}

package com.dormelia.cnisxxi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test (the test command leaves it out): with the backend stand-in on
 * 127.0.0.1, Android's part under Robolectric launches MainActivity as the launcher would and
 * saves a picture of its screen to target/arranque.png. Run: mvn -q test -Dtest=Arranque
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque extends ConServidor {

    @Test
    public void arrancar() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        View pantalla = activity.getWindow().getDecorView();
        Bitmap imagen = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
        pantalla.draw(new Canvas(imagen));
        try (FileOutputStream salida = new FileOutputStream("target/arranque.png")) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
    }
}

/*
 * Runs the app's device list screen once against a DeviceStandIn and dumps what it shows,
 * asserting nothing. The host is set up first and the device listens before the activity starts.
 * The list then gets up to 15 seconds to fill, after which its texts are printed and the decor
 * view is drawn into a PNG.
 */
package com.talvonia.colors;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.spled.talvonia.R;
import com.talvonia.colors.activity.SettingActivity;
import com.talvonia.colors.comm.DeviceController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import standin.DeviceStandIn;

/**
 * The start (not part of the test suite): the host's part, the device stand-in at the device's
 * access-point address, then SettingActivity launched through the Application. Prints the texts
 * on screen and writes target/start.png.
 * Run: mvn -q -B -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.wifiConnected();
        try (DeviceStandIn device = DeviceStandIn.start(DeviceController.AP_ADDRESS)) {
            ActivityController<SettingActivity> screen = SettingScreen.launch();
            SettingActivity activity = screen.get();
            RecyclerView list = activity.findViewById(R.id.id_st_wifi_list);
            // The wait's result only changes the header line; an empty list is still printed and
            // drawn as it is.
            boolean filled = Host.idleUntil(() -> list.getChildCount() > 0
                    && list.getChildAt(0).findViewById(R.id.id_tv_wifi_name) != null, 15000);
            View decor = activity.getWindow().getDecorView();
            System.out.println("== SettingActivity" + (filled ? "" : " (device list still empty)"));
            for (String text : SettingScreen.texts(decor)) {
                System.out.println(text);
            }
            // The bitmap takes the decor view's laid-out size, which follows the 360x640 dp
            // qualifiers; native graphics mode makes draw render real pixels.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The relative path resolves against the working directory, and FileOutputStream
            // throws if the target directory is absent.
            File png = new File("target/start.png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screen written to " + png.getAbsolutePath());
            // Closing inside the try block clears the real-service property while the device is
            // still up; an exception thrown earlier skips this close.
            SettingScreen.close(screen);
        }
    }
}

package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralanix.forwarder.ui.AccountLoginActivity;
import com.bralanix.forwarder.ui.MainActivity;
import com.yichudan.wework.R;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Does the host's part of starting the app: points the serverUrl setting at the server given as
 * -DserverUrl, launches the manifest's launcher activity as the system does (and each activity it
 * starts), signs in with -Daccount/-Dpassword when the sign-in screen shows, prints the texts on
 * the screen and saves it as a PNG to -Dscreenshot. Run by scripts/start-app.sh.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("server_config", Context.MODE_PRIVATE).edit()
            .putString("serverUrl", System.getProperty("serverUrl")).commit();
        Activity screen = launch(new Intent(app, MainActivity.class));
        String account = System.getProperty("account", "");
        if (screen instanceof AccountLoginActivity && !account.isEmpty()) {
            print(screen);
            ((TextView) screen.findViewById(R.id.etCustomerAccount)).setText(account);
            ((TextView) screen.findViewById(R.id.etCustomerPassword)).setText(System.getProperty("password", ""));
            screen.findViewById(R.id.btnCustomerLogin).performClick();
            settle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) screen = launch(next);
        }
        print(screen);
        try (OutputStream out = new FileOutputStream(System.getProperty("screenshot", "screen.png"))) {
            View root = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Starts the activity as the system would, following the activities it hands on to. */
    private static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        Activity activity = controller.get();
        if (activity.isFinishing()) {
            return launch(shadowOf(activity).getNextStartedActivity());
        }
        controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        settle();
        return activity;
    }

    /** Lets the app's background requests finish and their results reach the screen. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(150);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView text = (TextView) view;
            System.out.println(text.getTransformationMethod() instanceof PasswordTransformationMethod
                ? "•".repeat(text.length()) : text.getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}

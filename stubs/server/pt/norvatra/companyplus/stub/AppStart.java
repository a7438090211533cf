package pt.norvatra.companyplus.stub;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import pt.norvatra.companyplus.CompanyPlus;
import pt.norvatra.companyplus.activities.SplashActivity;
import pt.norvatra.companyplus.ws.model.Endpoint;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, hosted by Robolectric (README): starts the portal stub, launches the launcher activity
 * (SplashActivity, with the CompanyPlus application), runs the main looper for a while, prints the texts
 * the screen shows and saves a screenshot. It does the host's part and no more.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dcompanyplus.start.seconds=10]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        PortalStub stub = new PortalStub("127.0.0.1", new File(System.getProperty("companyplus.stub.tls", "target/stub-tls")));
        stub.start(443);
        System.setProperty("companyplus.host", stub.base());
        try {
            Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
            long end = System.currentTimeMillis() + 1000L * Integer.getInteger("companyplus.start.seconds", 10);
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            View root = activity.getWindow().getDecorView().getRootView();
            for (Endpoint channel : CompanyPlus.Companion.getInstance().getMChannels()) {
                System.out.println("== channel loaded: " + channel.getName() + " (" + channel.getEnvironment() + ")");
            }
            System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
            printTexts(root);
            Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            File png = new File(System.getProperty("companyplus.stub.tls", "target/stub-tls"), "../app-start.png").getCanonicalFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot: " + png);
        } finally {
            stub.stop();
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("  [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}

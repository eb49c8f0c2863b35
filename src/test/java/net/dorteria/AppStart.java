/*
 * Runs MainActivity as a device would and prints what a user would see. A real sleep covers the
 * splash thread's wait, then the main looper is idled for the fade, and only then is state read
 * from Robolectric's shadows. collectText walks the view tree depth first, so the printed labels
 * follow the tree's order. The picture is drawn from the same decor view, so it matches the
 * printed texts.
 */
package net.dorteria;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The start: Robolectric hosts MainActivity as Android would, lets the splash pass, prints what the
// screen shows and saves a picture of the window as target/screen.png. Run: mvn -B test -Dtest=AppStart
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A wall-clock sleep and not looper time, because the splash wait runs on its own thread,
        // which the paused main looper does not advance.
        Thread.sleep(3100);
        // Then runs the main-thread work posted in the meantime, plus 1.3 s of scheduled time for
        // the fade.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Drops children that are kept only for a removal animation, so views still fading out are
        // not drawn into the picture.
        content.clearDisappearingChildren();

        System.out.println("Title: " + activity.getTitle());
        WebView webView = activity.findViewById(R.id.webview);
        System.out.println("Page: " + shadowOf(webView).getLastLoadedUrl());
        StringBuilder labels = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), labels);
        System.out.println("Texts:" + labels);
        // getLatestDialog is null when no dialog was shown, and the message lookup would then
        // fail.
        if (ShadowDialog.getLatestDialog() != null) {
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            System.out.println("Dialog: " + message.getText());
        }
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        View root = activity.getWindow().getDecorView();
        // Sized to the laid-out window. A zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    private static void collectText(View view, StringBuilder out) {
        // isShown also requires every ancestor to be visible, so text in hidden branches is
        // skipped even though the walk still descends into them.
        if (view instanceof TextView && view.isShown()) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}

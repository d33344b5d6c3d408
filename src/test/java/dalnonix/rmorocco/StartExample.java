package dalnonix.rmorocco;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not part of the default test run: starts page1 in its host as a person would
 * (mvn -B test -Dtest=StartExample), plays the first station, prints what the screen shows and
 * saves a picture of it as target/page1.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends HostedTest {
    /**
     * Counts the visible station buttons among the 60, plays the first station, waits for its
     * title, prints both lines and writes the drawn screen as a PNG. Native graphics mode is what
     * makes drawing produce real pixels under Robolectric.
     */
    @Test
    public void run() throws Exception {
        start();
        int shown = 0;
        for (int i = 0; i < 60; i++) {
            shown += station(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        System.out.println("Station buttons shown: " + shown);
        tap(0);
        waitFor(() -> !text(R.id.metadata).isEmpty());
        System.out.println("Title line: " + text(R.id.layout_text));
        System.out.println("Metadata line: " + text(R.id.metadata));
        View screen = activity.getWindow().getDecorView();
        // Sized to the decor view as laid out by start(), with 8 bits per channel.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/page1.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of page1: target/page1.png");
    }
}

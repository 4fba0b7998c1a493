/*
 * main runs the single start test through JUnitCore, outside any build runner, and turns the
 * outcome into the process exit code. The test uses launch, settle and activity from JobTest and
 * then works on the window's decor view: it walks the view tree recursively to print it and draws
 * it into a bitmap.
 */
package com.cytavan.powerup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: the backend stand-in, then MainActivity through App and the real start-up;
 * prints the screen's view tree with its texts and writes target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp extends JobTest {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(LaunchApp.class);
        // No runner reports failures here, so each one is printed as a stack trace.
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Robolectric leaves a non-daemon thread behind
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        launch();
        settle(1500);
        View decor = activity.getWindow().getDecorView();
        print(decor, "");
        // The bitmap takes the decor view's laid-out size, so layout must have happened during
        // settle. createBitmap throws if the width or height is zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream does not create the target directory, so that directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/screen.png");
    }

    private static void print(View v, String indent) {
        // Returning here skips an invisible or gone view together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // An id is printed only for views with a positive id and resources. name falls back to the
        // raw number when the id has no entry.
        String id = v.getId() > 0 && v.getResources() != null ? " #" + name(v) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            // Each level of depth adds two spaces of indent to the child lines.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }

    private static String name(View v) {
        try {
            // getResourceEntryName throws a RuntimeException subclass for an id without an entry,
            // and the catch handles that case.
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return String.valueOf(v.getId());
        }
    }
}

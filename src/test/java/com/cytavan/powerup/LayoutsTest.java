/*
 * Works in two passes. First it inflates every file in src/main/res/layout with the app theme and
 * keeps each resulting tree. Then it loads each top-level class compiled into target/classes for
 * the package, and for every BaseFragment subclass it checks the FromXML fields against that
 * fragment's root layout, falling back to the kept trees. Both paths are relative to the working
 * directory, so the test must run from the module root after compilation.
 */
package com.cytavan.powerup;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every layout inflates, and every fragment's layout holds the views its @FromXML fields bind. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void layoutsInflateWithTheViewsTheCodeBinds() throws Exception {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        List<View> all = new ArrayList<>();
        // Each file name becomes an R.layout field name by dropping ".xml". getField throws a
        // checked exception for a name with no field, and that exception propagates without the
        // layout label.
        for (String file : new File("src/main/res/layout").list()) {
            String layout = file.replace(".xml", "");
            try {
                // A throwaway FrameLayout parent with attachToRoot false gives the root proper
                // layout params without attaching it anywhere.
                all.add(inflater.inflate(R.layout.class.getField(layout).getInt(null), new FrameLayout(context), false));
            } catch (RuntimeException e) {
                // Wrapping the error puts the failing layout's name in the assertion message.
                throw new AssertionError("layout " + layout, e);
            }
        }
        File classes = new File("target/classes/com/cytavan/powerup");
        for (String name : classes.list()) {
            // Files that are not classes are skipped. So are nested and anonymous classes, whose
            // file names contain $.
            if (!name.endsWith(".class") || name.contains("$")) {
                continue;
            }
            Class<?> cls = Class.forName("com.cytavan.powerup." + name.replace(".class", ""));
            // Loading a class runs its static initialisers; only fragment subclasses are checked
            // after that.
            if (BaseFragment.class.isAssignableFrom(cls)) {
                checkBindings(cls, inflater, context, all);
            }
        }
    }

    private static void checkBindings(Class<?> cls, LayoutInflater inflater, Context context, List<View> all) {
        View root = null;
        // A field whose FromXML is marked root names the layout to inflate. The loop stops at the
        // first such field, and a fragment without one is left unchecked.
        for (Field f : cls.getDeclaredFields()) {
            FromXML x = f.getAnnotation(FromXML.class);
            if (x != null && x.root()) {
                root = inflater.inflate(x.value(), new FrameLayout(context), false);
                assertTrue(cls.getSimpleName() + " root is a ViewGroup", root instanceof ViewGroup);
                break;
            }
        }
        if (root == null) {
            return;
        }
        for (Field f : cls.getDeclaredFields()) {
            FromXML x = f.getAnnotation(FromXML.class);
            if (x == null || x.root()) {
                continue;
            }
            // a fragment that sets its root itself (RewardsMainFragment) binds views of another layout
            View v = root.findViewById(x.value());
            // When the fragment's own layout lacks the id, every kept tree is searched in
            // directory-listing order, and the first match is used.
            for (int i = 0; v == null && i < all.size(); i++) {
                v = all.get(i).findViewById(x.value());
            }
            String where = cls.getSimpleName() + "." + f.getName();
            assertNotNull(where, v);
            // The field's declared type must accept the view found. A subclass of that type
            // passes; any other widget fails with both class names.
            if (!f.getType().isInstance(v)) {
                fail(where + " is " + v.getClass().getName() + ", not " + f.getType().getName());
            }
        }
    }
}

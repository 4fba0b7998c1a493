/*
 * Checks how JsonWrapperModel reads values by key path, using a subclass that only passes a
 * literal JSON string to the constructor. The tests cover suffix matching at any depth, walking an
 * outer array, conversion to boolean, float and string, and what a lookup returns when the text is
 * not JSON. Each test reads through getInteger, getObjectsNamed, getBoolean, getFloat or
 * getString.
 */
package com.cytavan.powerup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The key-path rules that every screen's model reads its answer with. */
@RunWith(RobolectricTestRunner.class)
public class JsonWrapperModelTest {

    /**
     * Adds no behaviour; it exists so a test can build a model from a string.
     */
    private static class Model extends JsonWrapperModel {
        Model(String json) {
            super(json);
        }
    }

    @Test
    public void keyPathsMatchAsCaseInsensitiveSuffixAtAnyDepth() {
        // A bare TotalResults matches twice: the nested "totalresults" under Pagination holds 42,
        // and the top-level key holds 7.
        Model m = new Model("{\"SearchResult\":{\"Pagination\":{\"totalresults\":\"42\",\"Page\":1}},"
                + "\"TotalResults\":7}");
        assertEquals(Integer.valueOf(42), m.getInteger(new String[]{"Pagination:::TotalResults"}));
        // a bare name takes the first match in key order
        assertEquals(Integer.valueOf(42), m.getInteger(new String[]{"TotalResults"}));
        // No key is named Paging, so the path misses and the supplied default of -1 comes back.
        assertEquals(Integer.valueOf(-1), m.getInteger(new String[]{"Paging:::TotalResults"}, -1));
    }

    @Test
    public void outerArraysAndArrayElementsAreReachable() {
        Model m = new Model("[{\"Sku\":\"a1\"},{\"Sku\":null},{\"Sku\":\"c3\"}]");
        // The [ARRAY] segment stands for the outer array, so the path reaches Sku in each of its
        // three elements.
        ArrayList<?> skus = m.getObjectsNamed(new String[]{"[ARRAY]:::Sku"}, false);
        // null values are skipped
        assertEquals(2, skus.size());
        assertEquals("a1", skus.get(0));
        assertEquals("c3", skus.get(1));
    }

    @Test
    public void valuesResolveToTheirTypes() {
        Model m = new Model("{\"A\":\"t\",\"B\":\"yes\",\"C\":\"12.5\",\"D\":{\"E\":1},\"F\":\"  text  \"}");
        // "t" reads as true. "yes" gives false, the same value as the default passed in.
        assertTrue(m.getBoolean(new String[]{"A"}, false));
        assertFalse(m.getBoolean(new String[]{"B"}, false));
        assertEquals(12.5f, m.getFloat(new String[]{"C"}, 0f), 0f);
        // an object is no leaf: the default comes back
        assertEquals("", m.getString(new String[]{"D"}, ""));
        // Spaces around the string value are trimmed away.
        assertEquals("text", m.getString(new String[]{"F"}));
    }

    @Test
    public void textThatIsNoObjectReadsAsEmpty() {
        // Text that is not JSON still counts as present for hasJSON, but every lookup misses and
        // returns its default.
        Model m = new Model("not json");
        assertTrue(m.hasJSON());
        assertEquals("none", m.getString(new String[]{"A"}, "none"));
    }
}

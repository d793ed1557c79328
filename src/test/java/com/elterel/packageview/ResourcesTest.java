/*
 * Checks under Robolectric that the ids in R's nested classes match the runtime resource table.
 * Each field whose class name and field name resolve to a resource in the app package must hold
 * that same id.
 */
package com.elterel.packageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** R.java is the compiled R: each resource that res/ defines must carry its id. */
    @Test
    public void eachDefinedResourceHasItsRId() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int defined = 0;
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                int id = resources.getIdentifier(field.getName(), type.getSimpleName(), "com.elterel.packageview");
                // getIdentifier gives 0 when nothing matches, so fields with no matching resource
                // are skipped rather than failed.
                if (id != 0) {
                    assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), id);
                    defined++;
                }
            }
        }
        // The floor of 70 stops the loop from passing when nearly nothing resolves, as would
        // happen if the package name in the lookup stopped matching.
        assertTrue(defined >= 70);
    }
}

/*
 * Inflates every view binding class in this package on the test classpath, under the in-call
 * theme. This makes each binding's view lookups and casts run once. Class names come from scanning
 * the package directories for files ending in Binding.class. Each class is loaded and its static
 * inflate(LayoutInflater) is called through reflection.
 */
package com.renvevex.lime.hlsdk.databinding;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.viewbinding.ViewBinding;

import com.renvevex.lime.hlsdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BindingsInflateTest {

    /** Every compiled binding inflates its layout: a missing view fails with its id, a wrong class with a cast error. */
    @Test
    public void everyBindingInflatesItsLayout() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.HLTheme_InCall));
        List<String> names = bindingClassNames();
        // An empty scan fails the test instead of letting it pass with nothing checked.
        assertFalse(names.isEmpty());
        for (String name : names) {
            Class<?> binding = Class.forName(getClass().getPackage().getName() + "." + name);
            ViewBinding b;
            try {
                b = (ViewBinding) binding.getMethod("inflate", LayoutInflater.class).invoke(null, inflater);
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper, so the failure names the binding and its real
                // exception, such as the missing-id or cast error.
                throw new AssertionError(name + ": " + e.getCause(), e.getCause());
            }
            View root = b.getRoot();
            assertNotNull(name, root);
        }
    }

    private List<String> bindingClassNames() throws Exception {
        List<String> names = new ArrayList<>();
        Enumeration<URL> dirs = getClass().getClassLoader()
                .getResources(getClass().getPackage().getName().replace('.', '/'));
        while (dirs.hasMoreElements()) {
            File[] files = new File(dirs.nextElement().toURI()).listFiles();
            // listFiles gives null when the resource is not a readable directory, and that
            // resource is then skipped.
            for (File f : files == null ? new File[0] : files) {
                String n = f.getName();
                // "FooBinding.class" becomes "FooBinding"; a nested class such as
                // "FooBinding$1.class" doesn't end in Binding.class and is left out.
                if (n.endsWith("Binding.class")) names.add(n.substring(0, n.length() - ".class".length()));
            }
        }
        return names;
    }
}

/*
 * Launches screens either from a ready Intent or from a class name resolved in the owner's
 * package. Both Activity paths call ActivityLifecycleHelper.init before passing a LaunchRequest to
 * ActivityLifecycleHelper.execute. A named class that is not an Activity is created with
 * newInstance, and its runIntent methods are invoked with the owner.
 */
package nl.welnofen.singers;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher {
    public static void startIntent(final Activity owner, final Intent i) {
        ActivityLifecycleHelper.init();
        ActivityLifecycleHelper.execute(owner, new LaunchRequest(owner, i));
    }

    public static void launchByName(final Activity owner, final String name, final String prop) {
        // The name is appended to the owner's package, so name Player in package a.b resolves to
        // a.b.Player.
        String clazz = owner.getPackageName() + "." + name;

        try {
            final Class<?> intentClazz = Activity.class;
            final Class<?> clazz2 = Class.forName(clazz);

            if (intentClazz.isAssignableFrom(clazz2)) {
                Intent intent = new Intent(owner, clazz2);
                intent.addFlags(0x04000000);
                ActivityLifecycleHelper.init();
                ActivityLifecycleHelper.execute(owner, new LaunchRequest(owner, intent));
            }
            else {
                // Other classes are instantiated and their runIntent method is invoked.
                Object obj = clazz2.newInstance();
                // Only methods declared on this class itself are searched, so a runIntent
                // inherited from a superclass is never called.
                final Method[] ms = clazz2.getDeclaredMethods();
                for (Method m : ms) {
                    if (m.getName().equals("runIntent")) {
                        try {
                            m.invoke(obj, owner);
                        }
                        catch (InvocationTargetException ignore) {}
                    }
                }
            }
        }
        catch (final ClassNotFoundException error) {
            String err = "Unknown class '"+clazz+ "' for '" + prop + "' activity.";

        }
        catch (final InstantiationException | IllegalAccessException ignore) {}
    }
}

/*
 * Stand-in for the support library's FragmentActivity, which no registry serves: it passes the
 * framework's options menu calls on to overloads that take the support Menu and MenuItem, which
 * wrap the framework's objects and hand every call on to them.
 */
package android.support.custom.app;

import android.support.custom.view.Menu;
import android.support.custom.view.MenuItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class FragmentActivity extends SupportActivity {

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        return onCreateOptionsMenu(wrap(Menu.class, menu));
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        return onPrepareOptionsMenu(wrap(Menu.class, menu));
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        return onOptionsItemSelected(wrap(MenuItem.class, item));
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /** Wraps a framework Menu or MenuItem in the support type, which extends the framework's. */
    private static <T> T wrap(final Class<T> type, final Object target) {
        if (target == null || type.isInstance(target)) {
            return type.cast(target);
        }
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    Method m = method;
                    if (method.getDeclaringClass() == type) {
                        // a support override of a framework method: call the framework's
                        m = type.getInterfaces()[0].getMethod(method.getName(), method.getParameterTypes());
                    }
                    final Object result;
                    try {
                        result = m.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    return result instanceof android.view.MenuItem ? wrap(MenuItem.class, result) : result;
                }));
    }
}

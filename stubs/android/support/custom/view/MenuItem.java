/*
 * Stand-in for the support library's MenuItem, which no registry serves: the framework's MenuItem.
 */
package android.support.custom.view;

public interface MenuItem extends android.view.MenuItem {
}

/*
 * Stand-in for the support library's Menu, which no registry serves: the framework's Menu whose
 * add hands back the support MenuItem.
 */
package android.support.custom.view;

public interface Menu extends android.view.Menu {

    @Override
    MenuItem add(int groupId, int itemId, int order, CharSequence title);
}

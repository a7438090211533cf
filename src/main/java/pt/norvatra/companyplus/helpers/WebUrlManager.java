/*
 * Keeps a navigation history of MenuItems in a LinkedList, with its end treated as the top. Items
 * count as the same page when their anchors or their urls match, ignoring case. Re-adding a known
 * page moves the stored entry to the end instead of duplicating it. The list is created on the
 * first add and set back to null when cleared, so every reader checks for null.
 */
package pt.norvatra.companyplus.helpers;

import kotlin.collections.CollectionsKt;

import java.util.LinkedList;

import pt.norvatra.companyplus.helpers.menu.MenuItem;

import kotlin.text.StringsKt;

public final class WebUrlManager {
    private LinkedList<MenuItem> urlStack;

    private final boolean canPop() {
        LinkedList<MenuItem> urlStack = this.urlStack;
        if (urlStack != null) {
            if (urlStack.size() > 0) {
                return true;
            }
        }
        return false;
    }

    private final boolean checkIfIsInStack(MenuItem menuItem) {
        LinkedList<MenuItem> urlStack = this.urlStack;
        if (urlStack != null) {
            if (urlStack.size() > 0) {
                for (MenuItem stackedItem : urlStack) {
                    // String.valueOf turns a null anchor into "null", so two items that both have
                    // null anchors count as matching here.
                    if (StringsKt.equals(String.valueOf(stackedItem.getAnchor()), String.valueOf(menuItem.getAnchor()), true)) {
                        return true;
                    }
                    if (StringsKt.equals(String.valueOf(stackedItem.getUrl()), String.valueOf(menuItem.getUrl()), true)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private final boolean clearStack() {
        LinkedList<MenuItem> urlStack = this.urlStack;
        if (urlStack != null) {
            // Emptying the list before dropping the reference also empties any list handed out by
            // getUrlStack or passed in through setUrlStack.
            urlStack.clear();
        }
        this.urlStack = null;
        return true;
    }

    /**
     * Returns the first stored item that matches by anchor or url, using the same test as
     * checkIfIsInStack.
     */
    private final MenuItem getUrlByItem(MenuItem menuItem) {
        LinkedList<MenuItem> urlStack = this.urlStack;
        if (urlStack != null) {
            if (urlStack.size() > 0) {
                for (MenuItem stackedItem : urlStack) {
                    if (StringsKt.equals(String.valueOf(stackedItem.getAnchor()), String.valueOf(menuItem.getAnchor()), true)) {
                        return stackedItem;
                    }
                    if (StringsKt.equals(String.valueOf(stackedItem.getUrl()), String.valueOf(menuItem.getUrl()), true)) {
                        return stackedItem;
                    }
                }
            }
        }
        return null;
    }

    private final void removeAndSetToLast(MenuItem menuItem) {
        LinkedList<MenuItem> urlStack = this.urlStack;
        if (urlStack != null) {
            if (urlStack.size() > 0) {
                MenuItem firstItem = CollectionsKt.first(urlStack);
                // Leaves the order unchanged when the item matches the bottom entry's anchor, so
                // the first page never moves to the top.
                if (StringsKt.equals(String.valueOf(firstItem.getAnchor()), String.valueOf(menuItem.getAnchor()), true)) {
                    return;
                }
                // Removes by equals; addToStack passes the stored instance itself, so that entry
                // is the one moved to the end.
                urlStack.remove(menuItem);
                urlStack.add(menuItem);
            }
        }
    }

    public final void addToStack(MenuItem item) {
        if (this.urlStack == null) {
            this.urlStack = new LinkedList<>();
        }
        if (checkIfIsInStack(item)) {
            MenuItem urlByItem = getUrlByItem(item);
            if (urlByItem != null) {
                removeAndSetToLast(urlByItem);
                return;
            }
            return;
        }
        this.urlStack.add(item);
    }

    public final boolean clearStackUntilFirstElement(MenuItem menuItem) {
        // clearStack always returns true, so the stack is reset and, when menuItem is given, then
        // holds only that item.
        if (!clearStack()) {
            return false;
        }
        if (menuItem == null) {
            return true;
        }
        addToStack(menuItem);
        return true;
    }

    public final MenuItem getLastStackElement() {
        MenuItem lastItem;
        if (canPop()) {
            // A single remaining entry is returned but kept, so the bottom page is never removed
            // this way. With more entries the top is removed and returned, e.g. [A,B,C] returns C
            // and leaves [A,B].
            if (this.urlStack.size() == 1) {
                lastItem = CollectionsKt.last(this.urlStack);
            } else {
                lastItem = this.urlStack.removeLast();
            }
            return lastItem;
        }
        return null;
    }

    public final MenuItem getLastStackElementByPos(int position) {
        LinkedList<MenuItem> urlStack = this.urlStack;
        if (urlStack != null) {
            // Counts from the bottom of the stack; an out-of-range position returns null.
            return CollectionsKt.getOrNull(urlStack, position);
        }
        return null;
    }

    public final LinkedList<MenuItem> getUrlStack() {
        return this.urlStack;
    }

    public final MenuItem popUlrFromStack() {
        if (canPop()) {
            // Discards the top and returns the new top: [A,B,C] returns B and leaves [A,B], while
            // [A] becomes empty and returns null.
            this.urlStack.removeLast();
            if (canPop()) {
                return CollectionsKt.last(this.urlStack);
            }
        }
        return null;
    }

    public final void setUrlStack(LinkedList<MenuItem> urlStack) {
        this.urlStack = urlStack;
    }
}

package pt.norvatra.companyplus.helpers;

import kotlin.collections.CollectionsKt;

import java.util.AbstractCollection;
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
                AbstractCollection urlStack1 = this.urlStack;
                for (MenuItem menuItem2 : (AbstractCollection<MenuItem>) urlStack1) {
                    if (StringsKt.equals(String.valueOf(menuItem2.getAnchor()), String.valueOf(menuItem.getAnchor()), true)) {
                        return true;
                    }
                    if (StringsKt.equals(String.valueOf(menuItem2.getUrl()), String.valueOf(menuItem.getUrl()), true)) {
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
            urlStack.clear();
        }
        this.urlStack = null;
        return true;
    }

    private final MenuItem getUrlByItem(MenuItem menuItem) {
        LinkedList<MenuItem> urlStack = this.urlStack;
        if (urlStack != null) {
            if (urlStack.size() > 0) {
                AbstractCollection urlStack1 = this.urlStack;
                for (MenuItem menuItem2 : (AbstractCollection<MenuItem>) urlStack1) {
                    if (StringsKt.equals(String.valueOf(menuItem2.getAnchor()), String.valueOf(menuItem.getAnchor()), true)) {
                        return menuItem2;
                    }
                    if (StringsKt.equals(String.valueOf(menuItem2.getUrl()), String.valueOf(menuItem.getUrl()), true)) {
                        return menuItem2;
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
                LinkedList<MenuItem> urlStack2 = this.urlStack;
                MenuItem menuItem2 = (MenuItem) CollectionsKt.first(urlStack2);
                if (StringsKt.equals(String.valueOf(menuItem2.getAnchor()), String.valueOf(menuItem.getAnchor()), true)) {
                    return;
                }
                LinkedList<MenuItem> urlStack3 = this.urlStack;
                urlStack3.remove(menuItem);
                LinkedList<MenuItem> urlStack4 = this.urlStack;
                urlStack4.add(menuItem);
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
        LinkedList<MenuItem> urlStack = this.urlStack;
        urlStack.add(item);
    }

    public final boolean clearStackUntilFirstElement(MenuItem menuItem) {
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
            LinkedList<MenuItem> urlStack2 = this.urlStack;
            if (urlStack2.size() == 1) {
                LinkedList<MenuItem> urlStack3 = this.urlStack;
                lastItem = (MenuItem) CollectionsKt.last(urlStack3);
            } else {
                LinkedList<MenuItem> urlStack4 = this.urlStack;
                lastItem = urlStack4.removeLast();
            }
            return lastItem;
        }
        return null;
    }

    public final MenuItem getLastStackElementByPos(int i) {
        LinkedList<MenuItem> urlStack = this.urlStack;
        if (urlStack != null) {
            return (MenuItem) CollectionsKt.getOrNull(urlStack, i);
        }
        return null;
    }

    public final LinkedList<MenuItem> getUrlStack() {
        return this.urlStack;
    }

    public final MenuItem popUlrFromStack() {
        if (canPop()) {
            LinkedList<MenuItem> urlStack = this.urlStack;
            urlStack.removeLast();
            if (canPop()) {
                LinkedList<MenuItem> urlStack2 = this.urlStack;
                return (MenuItem) CollectionsKt.last(urlStack2);
            }
        }
        return null;
    }

    public final void setUrlStack(LinkedList<MenuItem> linkedList) {
        this.urlStack = linkedList;
    }
}

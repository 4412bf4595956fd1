// Stand-in for the Crosswalk web engine (org.xwalk.core): the pages that an XWalkView has shown.
package org.xwalk.core;

public class XWalkNavigationHistory {

    public enum Direction { BACKWARD, FORWARD }

    private final XWalkView view;

    XWalkNavigationHistory(XWalkView view) {
        this.view = view;
    }

    public boolean canGoBack() {
        return view.historyIndex > 0;
    }

    public void navigate(Direction direction, int steps) {
        int index = view.historyIndex + (direction == Direction.BACKWARD ? -steps : steps);
        if (index >= 0 && index < view.history.size()) {
            // Index only; the engine reloads the page.
            view.historyIndex = index;
        }
    }
}

package syvodor.sunshine.theweatherforecast.view;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Shows one ContextMenu at a time on top of the activity's content, just below the view that
 * opened it.
 */
public class ContextMenuManager {

    private static ContextMenuManager instance;

    private ContextMenu contextMenuView;

    private ContextMenuManager() {
    }

    public static ContextMenuManager getInstance() {
        if (instance == null) {
            instance = new ContextMenuManager();
        }
        return instance;
    }

    public static boolean isContextMenuShown() {
        return getInstance().contextMenuView != null;
    }

    /**
     * Removes the menu if one is shown; otherwise opens a menu for data below openingView.
     */
    public void toggleContextMenuView(View openingView, int position,
                                      ContextMenu.OnContextMenuItemListener listener, String[] data) {
        if (contextMenuView != null) {
            hideContextMenu();
        } else {
            showContextMenuFromView(openingView, position, listener, data);
        }
    }

    private void showContextMenuFromView(View openingView, int position,
                                         ContextMenu.OnContextMenuItemListener listener, String[] data) {
        ViewGroup root = (ViewGroup) openingView.getRootView().findViewById(android.R.id.content);
        if (root == null) {
            return;
        }
        ContextMenu menu = new ContextMenu(openingView.getContext());
        menu.bindToItem(position, data);
        menu.setOnContextMenuItemListener(listener);

        int menuWidth = menu.getMenuWidth();
        menu.measure(View.MeasureSpec.makeMeasureSpec(menuWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int menuHeight = menu.getMeasuredHeight();

        int[] openingLocation = new int[2];
        int[] rootLocation = new int[2];
        openingView.getLocationOnScreen(openingLocation);
        root.getLocationOnScreen(rootLocation);

        // Left-aligned with the opening view and just below it, kept inside the content area;
        // when there is no room below, the menu goes above the opening view.
        int x = openingLocation[0] - rootLocation[0];
        int y = openingLocation[1] - rootLocation[1] + openingView.getHeight();
        if (root.getWidth() > 0 && x + menuWidth > root.getWidth()) {
            x = root.getWidth() - menuWidth;
        }
        if (root.getHeight() > 0 && y + menuHeight > root.getHeight()) {
            y = openingLocation[1] - rootLocation[1] - menuHeight;
        }
        x = Math.max(0, x);
        y = Math.max(0, y);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(menuWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        params.leftMargin = x;
        params.topMargin = y;
        contextMenuView = menu;
        root.addView(menu, params);
    }

    private void hideContextMenu() {
        ContextMenu menu = contextMenuView;
        contextMenuView = null;
        if (menu.getParent() instanceof ViewGroup) {
            ((ViewGroup) menu.getParent()).removeView(menu);
        }
    }
}

package syvodor.sunshine.theweatherforecast.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import syvodor.sunshine.theweatherforecast.R;

/**
 * A small card listing today's extra details (visibility, cloud cover, dew point, pressure,
 * ozone) with a cancel action. ContextMenuManager shows and removes it.
 */
public class ContextMenu extends LinearLayout {

    private static final int CONTEXT_MENU_WIDTH_DP = 220;

    /**
     * The TextViews of the five detail slots, in the order of the data array.
     */
    private final TextView[] detailViews = new TextView[5];

    private int position = -1;
    private OnContextMenuItemListener onItemClickListener;

    public ContextMenu(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.argb(245, 250, 250, 250));
        int padding = dpToPx(8);
        setPadding(padding, padding, padding, padding);
        setClickable(true);
        LayoutInflater.from(context).inflate(R.layout.view_context_menu, this, true);
        detailViews[0] = (TextView) findViewById(R.id.context_menu_visibility_tv);
        detailViews[1] = (TextView) findViewById(R.id.context_menu_cloud_cover_tv);
        detailViews[2] = (TextView) findViewById(R.id.context_menu_dew_point_tv);
        detailViews[3] = (TextView) findViewById(R.id.context_menu_pressure_tv);
        detailViews[4] = (TextView) findViewById(R.id.context_menu_ozone_tv);
        findViewById(R.id.context_menu_cancel_tv).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onCancelClick(position);
                }
            }
        });
    }

    /**
     * Shows the detail strings of the item at position. Missing or null entries stay empty.
     */
    public void bindToItem(int position, String[] data) {
        this.position = position;
        for (int i = 0; i < detailViews.length; i++) {
            String text = (data != null && i < data.length) ? data[i] : null;
            detailViews[i].setText(text != null ? text : "");
        }
    }

    public void setOnContextMenuItemListener(OnContextMenuItemListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public int getMenuWidth() {
        return dpToPx(CONTEXT_MENU_WIDTH_DP);
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    public interface OnContextMenuItemListener {
        void onCancelClick(int position);
    }
}

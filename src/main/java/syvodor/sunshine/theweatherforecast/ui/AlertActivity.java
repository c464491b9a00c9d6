/*
 * Shows the details of an alert that arrive as string extras in the Intent: title, description,
 * link and an expiry value that is formatted before display.
 */
package syvodor.sunshine.theweatherforecast.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.syvodor.sunshinedatabase.Utilities;

import syvodor.sunshine.theweatherforecast.R;

public class AlertActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);
        // With no extras, the four text views keep whatever the layout sets.
        if (getIntent().getExtras() != null) {
            Bundle intent = getIntent().getExtras();
            ((TextView) findViewById(R.id.alert_title_tv)).setText(intent.getString("title"));
            ((TextView) findViewById(R.id.alert_description_tv)).setText(intent.getString("description"));
            ((TextView) findViewById(R.id.alert_link_tv)).setText(intent.getString("link"));
            // The raw expiry string goes through the shared Utilities formatter, and only its
            // formatted result is shown.
            String s = Utilities.epochToDateAndTime(intent.getString("expiry"), false, 1, false);
            ((TextView) findViewById(R.id.alert_expiry_tv)).setText(s);
        }
    }
}

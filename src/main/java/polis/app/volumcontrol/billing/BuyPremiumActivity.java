package polis.app.volumcontrol.billing;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;

import polis.app.volumcontrol.R;
import polis.app.volumcontrol.storage.Preferences;

/**
 * The purchase screen: premium removes the ads and adds a profile on Wi-Fi disconnect.
 */
public class BuyPremiumActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_premium);

        findViewById(R.id.buttonBuy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Premium is set only when the store answers that the purchase is paid.
                if (BillingClient.purchase(BuyPremiumActivity.this, "premium")) {
                    Preferences preferences = Preferences.getInstance();
                    // The shared Preferences instance needs a context before use. The application
                    // context is passed because this activity finishes right after.
                    preferences.init(getApplicationContext());
                    // Stored under the "point" key. MainActivity hides its ads and the upgrade
                    // item when it next resumes.
                    preferences.setPoint(true);
                    finish();
                } else {
                    // Nothing is stored and the screen stays open, so the purchase can be tried
                    // again.
                    Toast.makeText(getApplicationContext(), getString(R.string.purchase_not_paid), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}

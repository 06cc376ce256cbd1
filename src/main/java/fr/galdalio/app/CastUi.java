/*
 * Adds a Cast control to a row on non-TV devices; on TV it adds nothing and returns null. An
 * optional "Diffuser" label and a 48 dp MediaRouteButton go into one horizontal group. If Play
 * services is unavailable or Cast setup throws, the group is rebuilt with the label and a "TV"
 * fallback button that only shows explanatory toasts, and null is returned.
 */
package fr.galdalio.app;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

final class CastUi {
  static MediaRouteButton add(FragmentActivity activity, LinearLayout row, boolean withLabel) {
    if (Ui.tv(activity)) return null;
    LinearLayout group = new LinearLayout(activity);
    group.setGravity(Gravity.CENTER_VERTICAL);
    TextView label = null;
    if (withLabel) {
      // Text label that also triggers the cast button.
      label = Ui.label(activity, "Diffuser", 13, Ui.WHITE, true);
      label.setContentDescription("Diffuser sur Chromecast");
      group.addView(label);
    }
    // The same size and margin serve both the cast button and the fallback; the 7 dp gap is used
    // only when a label comes first.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
      Ui.dp(activity, 48), Ui.dp(activity, 48));
    params.leftMargin = Ui.dp(activity, withLabel ? 7 : 0);
    // The group joins the row before setup, so the fallback path can refill it in place.
    row.addView(group);
    try {
      int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
      if (status != ConnectionResult.SUCCESS) throw new IllegalStateException("Services Google Play indisponibles");
      MediaRouteButton button = new MediaRouteButton(activity);
      button.setContentDescription("Diffuser sur Chromecast");
      button.setBackground(Ui.background(Ui.PANEL, 12, activity));
      group.addView(button, params);
      // Initializing the shared CastContext here means a Cast failure lands in the catch below.
      CastContext.getSharedInstance(activity);
      CastButtonFactory.setUpMediaRouteButton(activity, button);
      button.setVisibility(View.VISIBLE);
      if (label != null) label.setOnClickListener(view -> {
        // The label forwards a tap only to an enabled, visible button; otherwise it explains that
        // no device was found.
        if (button.isEnabled() && button.getVisibility() == View.VISIBLE) button.performClick();
        else Toast.makeText(activity,
          "Aucun Chromecast trouvé. Vérifie le Wi-Fi et les services Google Play.",
          Toast.LENGTH_LONG).show();
      });
      return button;
    } catch (RuntimeException | LinkageError ignored) {
      // Drops any half-built button before the label and fallback are added back.
      group.removeAllViews();
      if (label != null) {
        group.addView(label);
        label.setOnClickListener(view -> Toast.makeText(activity,
          "Chromecast indisponible sur cet appareil. La lecture locale reste disponible.",
          Toast.LENGTH_LONG).show());
      }
      TextView fallback = Ui.button(activity, "TV", false);
      fallback.setContentDescription("Chromecast indisponible");
      fallback.setOnClickListener(view -> Toast.makeText(activity,
        "Chromecast nécessite les services Google Play et le même Wi-Fi que la TV.",
        Toast.LENGTH_LONG).show());
      group.addView(fallback, params);
      return null;
    }
  }

  /**
   * Static helpers only; no instances.
   */
  private CastUi() {}
}

/*
 * Builds the home screen in code: a scrolling vertical page with a title bar holding the update
 * and account buttons, then a loading label that gives way to the catalogue once /api/catalog
 * answers. Each catalogue item becomes a CatalogItem and is grouped with the others that share its
 * CatalogGroup key. Each group becomes one clickable row with cover, title, year and qualities.
 * Tapping a row starts DetailActivity with the primary variant's id and every variant's id and
 * label. AppUpdateManager is handed the update button and is passed the activity's resume and
 * destroy.
 */
package fr.galdalio.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** Accueil : le catalogue, une entrée par titre (ses versions regroupées), le compte et la mise à jour. */
public final class MainActivity extends FragmentActivity {
    private LinearLayout page;
    private AppUpdateManager updates;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF07121F, 0xFF123453, 0xFF07121F}));
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(Ui.dp(this, 52), Ui.dp(this, 24), Ui.dp(this, 52), Ui.dp(this, 32));
        scroll.addView(page);
        setContentView(scroll);

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(Ui.label(this, "GaldaLio", 34, Ui.WHITE, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView update = Ui.button(this, "Mise à jour", true);
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        gap.rightMargin = Ui.dp(this, 10);
        top.addView(update, gap);
        TextView account = Ui.button(this, "Mon compte", false);
        account.setOnClickListener(view -> startActivity(new Intent(this, AccountActivity.class)));
        top.addView(account);
        page.addView(top);
        updates = new AppUpdateManager(this, update);

        // This label is child 1 of page, right after the top bar; showCatalog removes it by that
        // index when the catalogue arrives.
        page.addView(Ui.label(this, "Chargement du catalogue…", 20, Ui.MUTED, false));
        ApiClient.get(this).get("/api/catalog", this::showCatalog);
    }

    private void showCatalog(JSONObject data, String error) {
        // A missing items array counts as a failure just like an error; the error text is shown if
        // there is one, else a generic message, and the loading label stays above it.
        JSONArray items = data == null ? null : data.optJSONArray("items");
        if (error != null || items == null) {
            page.addView(Ui.label(this, error == null ? "Catalogue indisponible" : error, 18, Ui.WHITE, false));
            return;
        }
        // One entry per title: the variants that share kind, year and title are grouped.
        Map<String, CatalogGroup> groups = new LinkedHashMap<>();
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            // Entries that are not objects are skipped rather than failing the whole list.
            if (item == null) continue;
            CatalogItem entry = new CatalogItem(item);
            groups.computeIfAbsent(CatalogGroup.key(entry), key -> new CatalogGroup()).variants.add(entry);
        }
        page.removeViewAt(1);
        for (CatalogGroup group : groups.values()) {
            // Sorted before addEntry, so the row and the extras built in open see the variants in
            // their sorted order.
            group.sort();
            addEntry(group);
        }
    }

    private void addEntry(CatalogGroup group) {
        CatalogItem primary = group.primary();
        LinearLayout entry = new LinearLayout(this);
        entry.setGravity(Gravity.CENTER_VERTICAL);
        entry.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        entry.setBackground(Ui.background(Ui.PANEL, 12, this));
        // Focusable and clickable so the whole row can be selected and activated, not just its
        // children.
        entry.setFocusable(true);
        entry.setClickable(true);
        ImageView cover = new ImageView(this);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        entry.addView(cover, new LinearLayout.LayoutParams(Ui.dp(this, 64), Ui.dp(this, 96)));
        // The cover is fetched in the background; if that fails the image view stays empty.
        ImageLoader.load(group.cover(), cover);
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(Ui.dp(this, 18), 0, 0, 0);
        texts.addView(Ui.label(this, primary.title, 22, Ui.WHITE, true));
        texts.addView(Ui.label(this, primary.year + "  ·  " + group.qualities(), 16, Ui.MUTED, false));
        entry.addView(texts);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = Ui.dp(this, 14);
        page.addView(entry, params);
        entry.setOnClickListener(view -> open(group));
    }

    private void open(CatalogGroup group) {
        // ids and labels are parallel arrays: index i in both describes the same variant, in the
        // group's order.
        String[] ids = new String[group.variants.size()];
        String[] labels = new String[ids.length];
        for (int index = 0; index < ids.length; index++) {
            ids[index] = group.variants.get(index).id;
            labels[index] = CatalogGroup.versionLabel(group.variants.get(index));
        }
        // Besides the primary id, every variant goes along in the ids and labels arrays; the
        // backdrop and cover come from the group as a whole.
        startActivity(new Intent(this, DetailActivity.class).putExtra("id", group.primary().id)
                .putExtra("variantIds", ids).putExtra("variantLabels", labels)
                .putExtra("groupBackdrop", group.backdrop()).putExtra("groupCover", group.cover()));
    }

    @Override protected void onResume() {
        super.onResume();
        updates.onResume();
    }

    @Override protected void onDestroy() {
        // The update manager is told of the destroy before the activity runs its own teardown.
        updates.onDestroy();
        super.onDestroy();
    }
}

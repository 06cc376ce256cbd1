/*
 * Shows one catalog entry fetched by the "id" intent extra. A loading shell appears first, and the
 * response replaces it with a banner, description, play and favorite buttons, an optional quality
 * row and, for series, season tabs with episode rows. detail holds the raw JSON and item its
 * parsed CatalogItem. seasonIndex selects the season used both by the season view and by the main
 * play button. Picking a quality reloads the whole page through loadDetail with another id.
 * Favorite state comes from shared preferences without a session and from the user_sync endpoints
 * with one.
 */
package fr.galdalio.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DetailActivity extends FragmentActivity {
    private ApiClient api;
    private CatalogItem item;
    private JSONObject detail;
    private boolean favorite;
    /**
     * variantIds and variantLabels are parallel arrays from the launching intent; the quality row
     * appears only when both are present, have the same length and hold more than one entry.
     */
    private String[] variantIds;
    private String[] variantLabels;
    private TextView favoriteButton;
    private LinearLayout page;
    private LinearLayout seasonButtons;
    private LinearLayout episodeList;
    /**
     * This indexes the "seasons" array and is reset to 0 on each load. If it points at a null
     * entry, no episodes are listed and the main play button shows its toast.
     */
    private int seasonIndex;

    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        api = ApiClient.get(this);
        String id = getIntent().getStringExtra("id");
        // Ids of 1 to 180 letters, digits, underscores or hyphens pass; anything else closes the
        // activity before any view is built, and it also keeps slashes and query characters out of
        // the request path.
        if (id == null || !id.matches("[a-zA-Z0-9_-]{1,180}")) { finish(); return; }
        variantIds = getIntent().getStringArrayExtra("variantIds");
        variantLabels = getIntent().getStringArrayExtra("variantLabels");
        buildShell();
        loadDetail(id);
    }

    private void loadDetail(String id) {
        // On failure, the message is appended below whatever the page shows, so after a quality
        // switch it follows the loading text. On success, detail, item and seasonIndex are set
        // before render reads them, and the favorite lookup starts only once the button exists.
        api.get("/api/catalog/" + id, (data, error) -> {
            if (error != null || data == null) {
                page.addView(Ui.label(this, error == null ? "Fiche indisponible" : error, 18, Ui.WHITE, false));
                return;
            }
            detail = data;
            item = new CatalogItem(data);
            seasonIndex = 0;
            render();
            loadFavorite();
        });
    }

    private void buildShell() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF07121F, 0xFF123453, 0xFF07121F}));
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(Ui.dp(this, Ui.tv(this) ? 52 : 20), Ui.dp(this, 20),
                Ui.dp(this, Ui.tv(this) ? 52 : 20), Ui.dp(this, 32));
        scroll.addView(page);
        setContentView(scroll);
        page.addView(Ui.label(this, "Chargement de la fiche…", 20, Ui.WHITE, false));
    }

    private void render() {
        // render rebuilds the page from scratch, so it can run again after a quality reload
        // without duplicating views.
        page.removeAllViews();
        TextView back = Ui.button(this, "←  Catalogue", false);
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(back, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        // This zero-width view with weight 1 takes the spare width, pushing whatever CastUi.add
        // appends to the far end of the row.
        top.addView(new android.view.View(this), new LinearLayout.LayoutParams(0, 1, 1));
        CastUi.add(this, top, true);
        page.addView(top);
        back.setOnClickListener(view -> finish());

        FrameLayout hero = new FrameLayout(this);
        hero.setBackground(Ui.background(Ui.PANEL, 20, this));
        hero.setClipToOutline(true);
        LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(-1,
                Ui.dp(this, Ui.tv(this) ? 370 : 265));
        heroParams.topMargin = Ui.dp(this, 18);
        page.addView(hero, heroParams);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        hero.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        String group = getIntent().getStringExtra("groupBackdrop");
        String groupCover = getIntent().getStringExtra("groupCover");
        // The image falls back in this order: the item's backdrop, the non-empty group backdrop
        // extra, the item's cover, then the group cover extra, which may be null. With no
        // backdrop, a group backdrop of "" and cover "c.jpg", it loads "c.jpg".
        ImageLoader.load(!item.backdrop.isEmpty() ? item.backdrop
                : group != null && !group.isEmpty() ? group : !item.cover.isEmpty() ? item.cover : groupCover, image);
        android.view.View shade = new android.view.View(this);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xF607121F, 0xA607121F, 0x2207121F}));
        hero.addView(shade, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout heroText = new LinearLayout(this);
        heroText.setOrientation(LinearLayout.VERTICAL);
        heroText.setGravity(Gravity.BOTTOM);
        heroText.setPadding(Ui.dp(this, 24), 0, Ui.dp(this, 24), Ui.dp(this, 24));
        hero.addView(heroText, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        heroText.addView(Ui.label(this, item.isSeries() ? "SÉRIE" : "FILM", Ui.tv(this) ? 15 : 12, Ui.BLUE, true));
        TextView title = Ui.label(this, item.title, Ui.tv(this) ? 47 : 30, Ui.WHITE, true);
        title.setMaxLines(2);
        heroText.addView(title);
        // The rating part is added only when the rating is positive, so an unrated entry shows
        // just year, quality and audio.
        heroText.addView(Ui.label(this, item.year + "  ·  " + item.quality + "  ·  " + item.audio
                + (item.rating > 0 ? "  ·  ★ " + item.rating : ""), Ui.tv(this) ? 18 : 13, Ui.MUTED, false));

        if (!item.description.isEmpty()) {
            TextView description = Ui.label(this, item.description, Ui.tv(this) ? 19 : 15, Ui.WHITE, false);
            description.setLineSpacing(Ui.dp(this, 4), 1);
            LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            gap.setMargins(0, Ui.dp(this, 18), 0, Ui.dp(this, 16));
            page.addView(description, gap);
        }

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(Ui.tv(this) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        TextView play = Ui.button(this, item.isSeries() ? "Lire le premier épisode  ▶" : "Regarder  ▶", true);
        actions.addView(play, new LinearLayout.LayoutParams(Ui.tv(this) ? WRAP_CONTENT : MATCH_PARENT, WRAP_CONTENT));
        // For a series, this plays the first episode of the selected season, not necessarily
        // season 1. The season number falls back to seasonIndex + 1 when "season" is absent. A
        // missing seasons, season, episodes or first entry gives the toast. A film passes the
        // whole detail object with season 0.
        play.setOnClickListener(view -> {
            if (item.isSeries()) {
                JSONArray seasons = detail.optJSONArray("seasons");
                JSONObject season = seasons == null ? null : seasons.optJSONObject(seasonIndex);
                JSONArray episodes = season == null ? null : season.optJSONArray("episodes");
                JSONObject first = episodes == null ? null : episodes.optJSONObject(0);
                if (first != null) play(first, season.optInt("season", seasonIndex + 1));
                else Toast.makeText(this, "Aucun épisode disponible", Toast.LENGTH_SHORT).show();
            } else {
                play(detail, 0);
            }
        });
        favoriteButton = Ui.button(this, "♡  Ma liste", false);
        LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        if (Ui.tv(this)) favoriteParams.leftMargin = Ui.dp(this, 10);
        else {
            favoriteParams.width = MATCH_PARENT;
            favoriteParams.topMargin = Ui.dp(this, 10);
        }
        actions.addView(favoriteButton, favoriteParams);
        favoriteButton.setOnClickListener(view -> toggleFavorite());
        page.addView(actions);

        if (variantIds != null && variantLabels != null && variantIds.length == variantLabels.length
                && variantIds.length > 1) {
            TextView qualityTitle = Ui.label(this, "Qualité", Ui.tv(this) ? 20 : 16, Ui.WHITE, true);
            LinearLayout.LayoutParams qualityParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            qualityParams.topMargin = Ui.dp(this, 20);
            page.addView(qualityTitle, qualityParams);
            LinearLayout qualityRow = new LinearLayout(this);
            qualityRow.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            rowParams.topMargin = Ui.dp(this, 9);
            page.addView(qualityRow, rowParams);
            for (int index = 0; index < variantIds.length; index++) {
                String variantId = variantIds[index];
                TextView quality = Ui.button(this, variantLabels[index], variantId.equals(item.id));
                LinearLayout.LayoutParams qualityButtonParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                qualityButtonParams.rightMargin = Ui.dp(this, 10);
                qualityRow.addView(quality, qualityButtonParams);
                quality.setOnClickListener(view -> {
                    // Clicking the quality already shown does nothing, and ids failing the
                    // onCreate pattern are ignored rather than requested.
                    if (variantId.equals(item.id) || !variantId.matches("[a-zA-Z0-9_-]{1,180}")) return;
                    page.removeAllViews();
                    page.addView(Ui.label(this, "Chargement de la qualité…", 18, Ui.WHITE, false));
                    loadDetail(variantId);
                });
            }
        }

        if (!item.status.isEmpty() && item.isSeries()) {
            // Known status values map to fixed labels; any other non-empty value, such as
            // "paused", shows "À vérifier". Films never show a status.
            String label = "completed".equals(item.status) ? "Terminée"
                    : "up_to_date".equals(item.status) ? "À jour"
                    : "in_progress".equals(item.status) ? "En cours" : "À vérifier";
            TextView status = Ui.label(this, "Statut : " + label,
                    Ui.tv(this) ? 17 : 14, Ui.BLUE, true);
            LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            statusParams.topMargin = Ui.dp(this, 20);
            page.addView(status, statusParams);
        }
        if (item.isSeries()) renderSeries();
    }

    /**
     * This creates the tab row and episode list that showSeason fills, and stores them in fields.
     * Without seasons it returns before adding a header.
     */
    private void renderSeries() {
        JSONArray seasons = detail.optJSONArray("seasons");
        if (seasons == null || seasons.length() == 0) return;
        TextView header = Ui.label(this, "Épisodes", Ui.tv(this) ? 27 : 22, Ui.WHITE, true);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        headerParams.topMargin = Ui.dp(this, 30);
        page.addView(header, headerParams);
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        seasonButtons = new LinearLayout(this);
        seasonButtons.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 12));
        scroller.addView(seasonButtons);
        page.addView(scroller);
        episodeList = new LinearLayout(this);
        episodeList.setOrientation(LinearLayout.VERTICAL);
        page.addView(episodeList);
        showSeason();
    }

    /**
     * This rebuilds both the tabs and the episode list for seasonIndex. Each tab copies its index
     * into current for the lambda; clicking a tab sets seasonIndex and redraws. Null seasons are
     * skipped in the tabs but keep their position, so later indexes still line up with the array.
     */
    private void showSeason() {
        JSONArray seasons = detail.optJSONArray("seasons");
        if (seasons == null || seasonButtons == null || episodeList == null) return;
        seasonButtons.removeAllViews(); episodeList.removeAllViews();
        for (int index = 0; index < seasons.length(); index++) {
            JSONObject season = seasons.optJSONObject(index);
            if (season == null) continue;
            // The label falls back to "Saison " plus the "season" number, which itself defaults to
            // the position, so a second entry with neither field reads "Saison 2".
            String label = season.optString("title", "Saison " + season.optInt("season", index + 1));
            TextView button = Ui.button(this, label, index == seasonIndex);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            buttonParams.rightMargin = Ui.dp(this, 10);
            seasonButtons.addView(button, buttonParams);
            int current = index;
            button.setOnClickListener(view -> { seasonIndex = current; showSeason(); });
        }
        JSONObject season = seasons.optJSONObject(seasonIndex);
        if (season == null) return;
        // The number is read once, so every episode row of this season plays with the same season
        // value.
        int number = season.optInt("season", seasonIndex + 1);
        JSONArray episodes = season.optJSONArray("episodes");
        if (episodes == null) return;
        for (int ep = 0; ep < episodes.length(); ep++) {
            JSONObject episode = episodes.optJSONObject(ep); if (episode == null) continue;
            // The episode number and title fall back to the position in the array; a third entry
            // with neither field shows "E3  ·  Épisode 3".
            TextView row = Ui.button(this, "E" + episode.optInt("episode", ep + 1) + "  ·  "
                    + episode.optString("title", "Épisode " + (ep + 1)), false);
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            rowParams.bottomMargin = Ui.dp(this, 9);
            episodeList.addView(row, rowParams);
            row.setOnClickListener(view -> play(episode, number));
        }
    }

    private void play(JSONObject video, int season) {
        String url = CatalogItem.streamUrl(video);
        // Only non-empty URLs on the stream host that PlayerActivity accepts are passed to the
        // player. Everything else shows a toast.
        if (url.isEmpty() || !url.startsWith("https://streaming.example/")) {
            Toast.makeText(this, "Vidéo indisponible", Toast.LENGTH_SHORT).show(); return;
        }
        // mediaId and title always come from the catalog item, even when an episode is played;
        // episode details travel in their own extras.
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("url", url); intent.putExtra("mediaId", item.id); intent.putExtra("title", item.title);
        String groupCover = getIntent().getStringExtra("groupCover");
        // The cover prefers the item's own, then the group cover extra; when both are missing, the
        // empty item cover is sent.
        intent.putExtra("cover", !item.cover.isEmpty() ? item.cover : groupCover != null ? groupCover : item.cover);
        intent.putExtra("kind", item.kind); intent.putExtra("anime", item.anime); intent.putExtra("season", season);
        // Films send episode 0 and an empty episode title; for a series, optInt gives 0 when the
        // episode has no "episode" field.
        intent.putExtra("episode", item.isSeries() ? video.optInt("episode") : 0);
        intent.putExtra("episodeTitle", item.isSeries() ? video.optString("title") : "");
        startActivity(intent);
    }

    /**
     * Without a session, favorite is the item's flag in "favorites_local" or, when Ui.tv(this) is
     * true, also in "tv-favorites". With a session it is true only if the id appears in the
     * server's "favorites" array. A failed request keeps the previous state and label.
     */
    private void loadFavorite() {
        if (item == null) return;
        if (!api.hasSession()) {
            boolean local = getSharedPreferences("favorites_local", MODE_PRIVATE).getBoolean(item.id, false);
            favorite = local || (Ui.tv(this) && getSharedPreferences("tv-favorites", MODE_PRIVATE).getBoolean(item.id, false));
            updateFavoriteButton();
            return;
        }
        api.get("/api/user_sync.php?action=get_data", (data, error) -> {
            if (data == null || error != null) return;
            JSONArray ids = data.optJSONArray("favorites"); favorite = false;
            if (ids != null) for (int index = 0; index < ids.length(); index++)
                if (item.id.equals(ids.optString(index))) favorite = true;
            updateFavoriteButton();
        });
    }

    /**
     * Without a session, the flag flips locally and is written to "favorites_local", plus
     * "tv-favorites" when Ui.tv(this) holds, so loadFavorite reads the same value back. With a
     * session the server decides, and the new state is its "active" field, false if absent.
     */
    private void toggleFavorite() {
        if (!api.hasSession()) {
            favorite = !favorite;
            getSharedPreferences("favorites_local", MODE_PRIVATE).edit().putBoolean(item.id, favorite).apply();
            if (Ui.tv(this)) getSharedPreferences("tv-favorites", MODE_PRIVATE).edit().putBoolean(item.id, favorite).apply();
            updateFavoriteButton();
            return;
        }
        // JSONObject.put declares a checked JSONException, so the call needs the try even for a
        // plain string value.
        JSONObject body = new JSONObject(); try { body.put("catalogId", item.id); } catch (Exception ignored) {}
        api.post("/api/user_sync.php?action=toggle_favorite", body, (data, error) -> {
            // On failure the previous favorite state and label stay as they were; only a toast
            // reports the error.
            if (error != null || data == null) {
                Toast.makeText(this, error == null ? "Impossible de modifier la liste" : error, Toast.LENGTH_LONG).show();
                return;
            }
            favorite = data.optBoolean("active");
            updateFavoriteButton();
        });
    }

    private void updateFavoriteButton() {
        // favoriteButton stays null until render has run, so a callback arriving earlier leaves
        // the label alone instead of failing.
        if (favoriteButton != null) favoriteButton.setText(favorite ? "♥  Dans ma liste" : "♡  Ma liste");
    }
}

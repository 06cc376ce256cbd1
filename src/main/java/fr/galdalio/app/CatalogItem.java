/*
 * Immutable view of one catalog entry read from JSON, with defaults for missing fields: "Sans
 * titre", kind "film", empty strings, 0 and false.
 */
package fr.galdalio.app;

import org.json.JSONArray;
import org.json.JSONObject;

final class CatalogItem {
  final String id;
  final String title;
  final String kind;
  final int year;
  final String cover;
  final String backdrop;
  final String quality;
  final String sourceFormat;
  final String audio;
  final double rating;
  final boolean anime;
  final boolean isNew;
  final String status;
  final String description;

  CatalogItem(JSONObject item) {
    id = item.optString("id");
    title = item.optString("title", "Sans titre");
    kind = item.optString("kind", "film");
    year = item.optInt("year");
    cover = item.optString("cover");
    backdrop = item.optString("backdrop");
    quality = item.optString("quality");
    sourceFormat = item.optString("sourceFormat");
    audio = item.optString("audio");
    // NaN when the rating is absent.
    rating = item.optDouble("rating");
    anime = item.optBoolean("isAnime");
    isNew = item.optBoolean("isNew");
    status = item.optString("seriesStatus");
    description = item.optString("description");
  }

  /**
   * Prefers a direct streamUrl, then the first player's embedUrl, then the top-level embedUrl. A
   * first player without embedUrl gives an empty string, not the top-level value.
   */
  static String streamUrl(JSONObject item) {
    String direct = item.optString("streamUrl");
    if (!direct.isEmpty()) return direct;
    JSONArray players = item.optJSONArray("players");
    if (players != null && players.length() > 0) {
      JSONObject first = players.optJSONObject(0);
      if (first != null) return first.optString("embedUrl");
    }
    return item.optString("embedUrl");
  }

  boolean isSeries() { return "serie".equals(kind); }
}

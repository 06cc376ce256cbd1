/*
 * Groups catalog entries that are versions of one title and chooses what to display for the group.
 * key joins kind, year and the title with accents stripped and non-alphanumerics collapsed. sort
 * must run before primary, cover or backdrop, since those take the first variant. The order is
 * 1080p, then 4K, then anything else, with ties broken by id.
 */
package fr.galdalio.app;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class CatalogGroup {
  final List<CatalogItem> variants = new ArrayList<>();

  /**
   * For example, film "Amélie!" from 2001 gives "film|2001|amelie".
   */
  static String key(CatalogItem item) {
    String title = Normalizer.normalize(item.title, Normalizer.Form.NFD)
      .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    return item.kind + "|" + item.year + "|" + title;
  }

  void sort() {
    Collections.sort(variants, (left, right) -> {
      int value = Integer.compare(rank(left.quality), rank(right.quality));
      return value != 0 ? value : left.id.compareTo(right.id);
    });
  }

  /**
   * Throws when there are no variants.
   */
  CatalogItem primary() { return variants.get(0); }

  /**
   * Uses the first variant with usable artwork, falling back to the primary's value even if it is
   * empty.
   */
  String cover() {
    for (CatalogItem item : variants) if (validArt(item.cover)) return item.cover;
    return primary().cover;
  }

  String backdrop() {
    for (CatalogItem item : variants) if (validArt(item.backdrop)) return item.backdrop;
    return primary().backdrop;
  }

  /**
   * Distinct version labels in variant order, joined by " · ".
   */
  String qualities() {
    List<String> values = new ArrayList<>();
    for (CatalogItem item : variants) {
      String label = versionLabel(item);
      if (!values.contains(label)) values.add(label);
    }
    StringBuilder text = new StringBuilder();
    for (String value : values) {
      if (text.length() > 0) text.append(" · ");
      text.append(value);
    }
    return text.toString();
  }

  /**
   * For example, "2160p HDR" becomes "4K"; unrecognized qualities are returned unchanged.
   */
  static String shortQuality(String quality) {
    String value = quality.toLowerCase(Locale.ROOT);
    if (value.contains("4k") || value.contains("2160") || value.contains("ultra hd")) return "4K";
    if (value.contains("1080") || value.contains("full hd")) return "1080p";
    return quality;
  }

  /**
   * When sourceFormat is empty, the source is guessed from the quality text. It is omitted when
   * the quality already contains it: "720p WEB-DL" stays as is, while "1080p REMUX" becomes "1080p
   * · REMUX".
   */
  static String versionLabel(CatalogItem item) {
    String quality = shortQuality(item.quality);
    String source = item.sourceFormat;
    if (source.isEmpty()) {
      String value = item.quality.toLowerCase(Locale.ROOT);
      if (value.contains("remux")) source = "REMUX";
      else if (value.contains("bluray") || value.contains("blu-ray")) source = "BluRay";
      else if (value.contains("web-dl")) source = "WEB-DL";
      else if (value.contains("webrip")) source = "WEBRip";
    }
    return source.isEmpty() || quality.contains(source) ? quality : quality + " · " + source;
  }

  private static int rank(String value) {
    value = shortQuality(value);
    if ("1080p".equals(value)) return 0;
    if ("4K".equals(value)) return 1;
    return 2;
  }

  private static boolean validArt(String value) {
    // The favicon placeholder counts as missing artwork.
    return value != null && !value.isEmpty() && !value.endsWith("/favicon.svg");
  }
}

package org.lanvivio.capella.datascience.server.thredds.solvers;

import java.util.function.Predicate;

import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;

public class NcmlElementMatchPredicate implements Predicate<TDSDataset> {
  /**
   * Evaluates this predicate on the given argument.
   *
   * @param t the input argument
   * @return {@code true} if the input argument matches the predicate, otherwise
   *         {@code false}
   */
  @Override
  public boolean test(TDSDataset t) {
    // A null dataset never matches.
    if (t == null) return false;

    // 1) Service key-based detection (keys containing 'ncml', case-insensitive)
    if (t.getServiceUrls() != null && !t.getServiceUrls().isEmpty()) {
      // Locale.ROOT keeps the lowercasing independent of the default locale, so "NCML", "NcML" and
      // "ncml" keys all match.
      boolean hasNcmlKey = t.getServiceUrls().keySet().stream()
          .map(k -> k.toLowerCase(java.util.Locale.ROOT))
          .anyMatch(e -> e.contains("ncml"));
      if (hasNcmlKey) return true;

      // 2) Service URL value-based detection (detect .ncml or .xml endpoints)
      boolean hasNcmlVal = t.getServiceUrls().values().stream()
          .filter(java.util.Objects::nonNull)
          .map(v -> v.toLowerCase(java.util.Locale.ROOT))
          .anyMatch(v -> v.endsWith(".ncml") || v.endsWith(".xml") || v.contains(".ncml") || v.contains(".xml"));
      // A value matches if ".ncml" or ".xml" appears anywhere, e.g. "x.ncml?v=1"; null values were
      // dropped first.
      if (hasNcmlVal) return true;
    }

    // 3) Direct url check in dataset (url pointing to an .ncml or .xml file)
    if (t.getUrl() != null && !t.getUrl().trim().isEmpty()) {
      String lower = t.getUrl().toLowerCase(java.util.Locale.ROOT);
      // Same substring rule as for service URLs, so query strings after the extension still match.
      if (lower.endsWith(".ncml") || lower.endsWith(".xml") || lower.contains(".ncml") || lower.contains(".xml")) {
        return true;
      }
    }

    // 4) Heuristic: dataset name ending with .ncml or .xml
    if (t.getName() != null && !t.getName().trim().isEmpty()) {
      String lower = t.getName().toLowerCase(java.util.Locale.ROOT);
      // Unlike the URL checks, the name must end with the extension; "a.xml.bak" does not match.
      if (lower.endsWith(".ncml") || lower.endsWith(".xml")) return true;
    }

    return false;
  }

}

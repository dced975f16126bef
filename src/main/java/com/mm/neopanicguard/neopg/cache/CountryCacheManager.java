package com.mm.neopanicguard.neopg.cache;

import android.content.Context;
import android.util.Log;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the country prefix mapping and local country names.
 */
public class CountryCacheManager {

	/**
	 * Single shared instance. The caches below are filled by cacheCountryInformation and
	 * reloadCountryInformation, not by the constructor.
	 */
	public static final CountryCacheManager INSTANCE = new CountryCacheManager();

	private static JSONObject mapping = null;
	private static List<String> mappingKeys = null;

	private String countryNameCache[] = null;
	private String numberPrefixCache[] = null;

	private Locale localeCache = null;

	private CountryCacheManager() {
	}

	/**
	 * PRIMARY strength ignores case and accents, and canonical decomposition makes composed and
	 * decomposed forms of a letter compare equal.
	 */
	private class CollatorBasedComparator implements Comparator<String> {

		private Collator collator;

		public CollatorBasedComparator(Locale locale) {
			this.collator = Collator.getInstance(locale);
			this.collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
			this.collator.setStrength(Collator.PRIMARY);
		}

		@Override
		public int compare(String s1, String s2) {
			return this.collator.compare(s1, s2);
		}

	}

	/**
	 * Returns the cached array itself, not a copy. It is empty until reloadCountryInformation has
	 * built it.
	 */
	public String[] getCountryCodes() {
		if (numberPrefixCache == null) {
			return new String[0];
		}
		return numberPrefixCache;
	}

	public String[] getCountryNames() {
		if (countryNameCache == null) {
			return new String[0];
		}
		return countryNameCache;
	}

	/**
	 * Returns the first non-empty top country's prefix if settings list any, otherwise the first
	 * prefix in sorted order.
	 */
	public String getDefaultCountryPrefix() {
		if (numberPrefixCache == null || numberPrefixCache.length <= 0) {
			return "";
		}
		return numberPrefixCache[0];
	}

	/**
	 * Must run before reloadCountryInformation, which iterates mappingKeys. On an IO or JSON
	 * failure the earlier mapping and keys are left as they were.
	 */
	public void cacheCountryInformation(Context context) {
		try {
			//Load the mapping of number prefixes to country keys
			InputStream is = context.getResources().openRawResource(R.raw.countries_prefix_mapping);
			String mappingString = IOUtils.toString(is);
			IOUtils.closeQuietly(is);

			//The country order resource is opened and closed without being read
			is = context.getResources().openRawResource(R.raw.countries_order);
			IOUtils.closeQuietly(is);

			mapping = new JSONObject(mappingString);
			mappingKeys = new ArrayList<>();
			for (int i = 0; i < mapping.names().length(); i++) {
				mappingKeys.add(mapping.names().getString(i));
			}
		} catch (IOException | JSONException exc) {
			Log.e("Globals", "cacheCountryInformation error", exc);
		}
	}

	public void reloadCountryInformation(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		// localeCache is updated on every rebuild, so each run sorts with the current locale.
		if (locale.equals(localeCache)) {
			//No need to reload
			return;
		}

		// top_countries comes from the stored settings, so nothing is built until settings exist.
		if (Session.getInstance().getSettingsData() == null) {
			//Nothing to reload off
			return;
		}

		localeCache = locale;

		final CollatorBasedComparator stringComparator = new CollatorBasedComparator(localeCache);

		try {
			List<String> countryList = new ArrayList<>();

			//The top countries from the settings come first
			List<String> topCountries = Session.getInstance().getSettingsData().top_countries;
			for (int i = 0; i < topCountries.size(); i++) {
				// Empty entries are skipped, so ["GB", ""] contributes only "GB".
				if (topCountries.get(i).length() > 0)
					countryList.add(topCountries.get(i));
			}

			// questionMap holds key to localized name, which may be null. responseMap is keyed by
			// display name, so keys sharing a name collapse to the last one iterated.
			Map<String, String> questionMap = new HashMap<>();
			Map<String, String> responseMap = new HashMap<>();
			for (String element : mappingKeys) {
				String response = Utils.getString(element);
				questionMap.put(element, response);
				if (!countryList.contains(element)) {
					String prefix = response;
					if (prefix == null) {
						//No localized name, fall back to the key without its last suffix
						String group = element.substring(0, element.lastIndexOf('_'));
						prefix = Utils.getString(group);
					}
					responseMap.put(prefix, element);
				}
			}
			List<String> items = new ArrayList<>(responseMap.keySet());
			Collections.sort(items, stringComparator);
			for (String item : items) {
				countryList.add(responseMap.get(item));
			}

			//Now convert to localised country numeric codes
			numberPrefixCache = new String[countryList.size()];
			countryNameCache = new String[countryList.size()];
			// i advances only on success, so both arrays are trimmed to i afterwards to drop keys
			// missing from the mapping.
			int i = 0;
			for (String country : countryList) {
				try {
					numberPrefixCache[i] = mapping.getString(country);
					countryNameCache[i] = questionMap.get(country);
					//Only advance when the prefix was found
					i++;
				} catch (JSONException exc) {
					Log.e("Globals", "reloadCountryInformation error", exc);
				}
			}
			numberPrefixCache = Arrays.copyOf(numberPrefixCache, i);
			countryNameCache = Arrays.copyOf(countryNameCache, i);
		} catch (Exception exc) {
			// Any unexpected failure leaves both caches empty rather than partially filled.
			numberPrefixCache = new String[0];
			countryNameCache = new String[0];
			Log.e("Globals", "reloadCountryInformation error", exc);
		}

	}

}

package com.melnenix.util.aconsole.config;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Provides access to stored configurations in the admin console
 */
public class ConfigView {
	/**
	 * TreeMap: [DOMAIN, [KEY, VALUE]]
	 */
	private static final Map<String, Map<?,?>> configs = 
		Collections.synchronizedMap(new TreeMap<String, Map<?,?>>());
	public static void register(String domain, Map<?,?> config) {
		synchronized(configs) {
			configs.put(domain, Collections.unmodifiableMap(config));
		}
	}
	public static void deregister(String domain) {
		synchronized(configs) {
			configs.remove(domain);
		}
	}
	public static SortedSet<String> getDomains() {
		TreeSet<String> sorted = new TreeSet<String>();
		sorted.addAll(configs.keySet());
		return sorted;
	}

	public static class ConfigSearchResult 
	implements Comparable<ConfigSearchResult> {
		public String domain;
		public String key;
		public String value;
		public ConfigSearchResult(String domain, String key, String value) {
			this.domain = domain;
			this.key = key;
			this.value = value;
		}
		public int compareTo(ConfigSearchResult o) {
			if (!domain.equals(o.domain)) {
				return domain.compareTo(o.domain);
			} else if (!key.equals(o.key)) {
				return key.compareTo(o.key);
			} else {
				return value.compareTo(o.value);
			}
		}
	}
	/**
	 * Search configurations
	 * @param txt the text or regular expression to look for
	 * @param domain the domain to search, or null for all domains
	 * @param keySearch true to match keys, false to match values
	 * @param isRegex true if txt is a regular expression that must match fully
	 * @return the matching entries, sorted by domain, key and value
	 */
	public static SortedSet<ConfigSearchResult> search(
			final String txt, String domain, boolean keySearch, boolean isRegex) {
		TreeSet<ConfigSearchResult> results = new TreeSet<ConfigSearchResult>();
		Set<String> domains;
		
		if (domain != null) {
			domains = new HashSet<String>();
			domains.add(domain);
		} else {
			domains = configs.keySet();
		}
		
		Matcher m = null;
		if (isRegex) {
			m = new Matcher() {
				private Pattern p = Pattern.compile(txt);
				public boolean matches(String s) {
					return p.matcher(s).matches();
				}
			};
		} else {
			m = new Matcher() {
				public boolean matches(String s) {
					return s.contains(txt);
				}
			};
		}
		
		for (String dom : domains) {
			Iterator<?> entries = configs.get(dom).entrySet().iterator();
			while (entries.hasNext()) {
				@SuppressWarnings("unchecked")
				Map.Entry<String,?> entry = (Map.Entry<String, ?>) entries.next();
				String toMatch = keySearch ?
						entry.getKey() : entry.getValue().toString();
				if (m.matches(toMatch)) {
					results.add(new ConfigSearchResult(
							dom, entry.getKey(), entry.getValue().toString()));
				}
			}
		}
		
		return results;
	}

	private static interface Matcher {
		public boolean matches(String s);
	}
}

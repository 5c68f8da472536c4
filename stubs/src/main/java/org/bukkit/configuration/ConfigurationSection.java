// Stand-in for the Bukkit configuration API, not the real one: values and sections under dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	/** The section that holds the path's last key; missing sections on the way are created when create is set, else it is null. */
	private ConfigurationSection holder(String path, boolean create) {
		ConfigurationSection section = this;
		String[] keys = path.split("\\.");
		for (int i = 0; i < keys.length - 1 && section != null; i++) {
			Object next = section.values.get(keys[i]);
			if (create && !(next instanceof ConfigurationSection)) {
				next = new ConfigurationSection();
				section.values.put(keys[i], next);
			}
			section = next instanceof ConfigurationSection ? (ConfigurationSection) next : null;
		}
		return section;
	}

	private static String lastKey(String path) {
		return path.substring(path.lastIndexOf('.') + 1);
	}

	private Object get(String path) {
		ConfigurationSection section = holder(path, false);
		return section == null ? null : section.values.get(lastKey(path));
	}

	/** Stores the value as given, or removes the path on null. */
	public void set(String path, Object value) {
		ConfigurationSection section = holder(path, true);
		if (value == null) {
			section.values.remove(lastKey(path));
		} else {
			section.values.put(lastKey(path), value);
		}
	}

	public ConfigurationSection createSection(String path) {
		ConfigurationSection section = new ConfigurationSection();
		set(path, section);
		return section;
	}

	public ConfigurationSection createSection(String path, Map<?, ?> values) {
		ConfigurationSection section = createSection(path);
		section.fill(values);
		return section;
	}

	/** Sets each entry, a map as a section of its own. */
	protected void fill(Map<?, ?> values) {
		for (Map.Entry<?, ?> entry : values.entrySet()) {
			if (entry.getValue() instanceof Map) {
				createSection(String.valueOf(entry.getKey()), (Map<?, ?>) entry.getValue());
			} else {
				set(String.valueOf(entry.getKey()), entry.getValue());
			}
		}
	}

	/** The values with each section as a plain map, as they are written to a file. */
	protected Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<String, Object>(values);
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			if (entry.getValue() instanceof ConfigurationSection) {
				entry.setValue(((ConfigurationSection) entry.getValue()).toMap());
			}
		}
		return map;
	}

	public boolean contains(String path) {
		return get(path) != null;
	}

	public Set<String> getKeys(boolean deep) {
		return getValues(deep).keySet();
	}

	/** The keys and values in order; deep also lists what the sections hold, under dotted paths. */
	public Map<String, Object> getValues(boolean deep) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			result.put(entry.getKey(), entry.getValue());
			if (deep && entry.getValue() instanceof ConfigurationSection) {
				for (Map.Entry<String, Object> inner : ((ConfigurationSection) entry.getValue()).getValues(true).entrySet()) {
					result.put(entry.getKey() + "." + inner.getKey(), inner.getValue());
				}
			}
		}
		return result;
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	public double getDouble(String path) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).doubleValue() : 0;
	}

	public List<String> getStringList(String path) {
		List<String> list = new ArrayList<String>();
		Object value = get(path);
		if (value instanceof List) {
			for (Object item : (List<?>) value) {
				list.add(String.valueOf(item));
			}
		}
		return list;
	}

	public ConfigurationSection getConfigurationSection(String path) {
		Object value = get(path);
		return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
	}
}

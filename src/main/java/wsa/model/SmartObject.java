package wsa.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A String-keyed map that delegates to an inner HashMap, or to a LinkedHashMap when the entry
 * order must be kept. Subclasses add message fields on top of the map contents.
 */
public class SmartObject implements Map<String, Object>, Serializable {

	private static final long serialVersionUID = 1L;

	private Map<String, Object> map;

	public SmartObject() {
		map = new HashMap<String, Object>();
	}

	public SmartObject(int initialCapacity) {
		map = new HashMap<String, Object>(initialCapacity);
	}

	/**
	 * The entries of the given map are copied; later changes to it are not seen here.
	 */
	public SmartObject(HashMap<String, Object> m) {
		if (m == null) {
			map = new HashMap<String, Object>();
		} else {
			map = new HashMap<String, Object>(m);
		}
	}

	/**
	 * @param ordered true keeps the insertion order of the entries
	 */
	public SmartObject(boolean ordered) {
		if (ordered) {
			map = new LinkedHashMap<String, Object>();
		} else {
			map = new HashMap<String, Object>();
		}
	}

	public SmartObject(int initialCapacity, boolean ordered) {
		if (ordered) {
			map = new LinkedHashMap<String, Object>(initialCapacity);
		} else {
			map = new HashMap<String, Object>(initialCapacity);
		}
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return map.containsValue(value);
	}

	@Override
	public Object get(Object key) {
		return map.get(key);
	}

	@Override
	public Object put(String key, Object value) {
		return map.put(key, value);
	}

	@Override
	public Object remove(Object key) {
		return map.remove(key);
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> m) {
		map.putAll(m);
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public Set<String> keySet() {
		return map.keySet();
	}

	@Override
	public Collection<Object> values() {
		return map.values();
	}

	@Override
	public Set<Map.Entry<String, Object>> entrySet() {
		return map.entrySet();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof SmartObject) {
			return map.equals(((SmartObject) o).map);
		}
		return map.equals(o);
	}

	@Override
	public int hashCode() {
		return map.hashCode();
	}

	@Override
	public String toString() {
		return map.toString();
	}
}

/*
 * Holds a form's field values as a map and its dictionaries keyed by code; the values can be set
 * directly as a map or converted from a serializable bean.
 */
package wsa.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.BeanUtils;

/**
 * FormModel，是Form对应的数据模型，包含两个组成部分：1）form数据；2）form上需要的数据字典数据（下拉框中的内容）
 */
public class FormModel implements Serializable {

	private Map<String, Object> data;
	private Map<String, List<Map<String, String>>> dicts;

	public Map<String, Object> getData() {
		return data;
	}

	public Map<String, List<Map<String, String>>> getDicts() {
		return dicts;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}

	/**
	 * A null bean is ignored, so any data set earlier stays in place.
	 */
	public void setData(Serializable data) {
		if (data == null) {
			return;
		}
		this.data = BeanUtils.beanToMap(data);
	}

	/**
	 * The dictionary map is created on first use, and adding the same code again replaces its
	 * earlier list.
	 */
	public void addDict(String dictCode, List<Map<String, String>> items) {
		if (this.dicts == null) {
			this.dicts = new HashMap<String, List<Map<String, String>>>();
		}
		this.dicts.put(dictCode, items);
	}
}

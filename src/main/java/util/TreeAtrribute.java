/*
 * A serializable bean of six string attributes for a tree node, each with a plain getter and
 * setter; the fields are protected, so subclasses can use them directly.
 */
package util;

import java.io.Serializable;

/**
 * 树节点属性
 */
public class TreeAtrribute implements Serializable {
	/**
	 * Declared explicitly, so deserialization does not rely on a computed id.
	 */
	private static final long serialVersionUID = 1L;

	protected String id;
	protected String name;
	protected String image;
	protected String namespace;
	protected String location;
	protected String description;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}

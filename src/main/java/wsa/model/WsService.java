package wsa.model;

import java.io.Serializable;

/**
 * A service (module) with its menu entry and how often it was used. Sorting puts the most used
 * service first.
 */
public class WsService implements Serializable, Comparable<WsService> {

	private static final long serialVersionUID = 1L;

	private String namespace;

	private String serviceName;

	private String url;

	private int menuId;

	private int useCount;

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getMenuId() {
		return menuId;
	}

	public void setMenuId(int menuId) {
		this.menuId = menuId;
	}

	public int getUseCount() {
		return useCount;
	}

	public void setUseCount(int useCount) {
		this.useCount = useCount;
	}

	/**
	 * Descending by use count.
	 */
	@Override
	public int compareTo(WsService o) {
		return Integer.compare(o.useCount, this.useCount);
	}
}

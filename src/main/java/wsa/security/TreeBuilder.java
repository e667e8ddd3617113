/*
 * Turns a result set of menu rows into a tree of TreeModel nodes under a synthetic root, then
 * renders it either as nested XML row elements through an XmlBufferWriter or as a JSON array
 * string. Columns 1 to 7 give parent id, id, namespace, name, image, url and description; a row
 * with a null parent hangs off the root. A row is linked only to a parent seen earlier in the
 * result set, so parents must come before their children. One build consumes and closes the result
 * set.
 */
package wsa.security;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import util.TreeModel;

import wsa.xml.XmlBufferWriter;

public class TreeBuilder {

	private XmlBufferWriter xbw;

	/**
	 * Consumed and closed by the first buildTree call.
	 */
	private ResultSet rs;

	/**
	 * Id and name of the synthetic top node; rows with a null parent column attach to it.
	 */
	public static final String ROOT = "root";

	public TreeBuilder(ResultSet rs) {
		this.xbw = new XmlBufferWriter();

		this.rs = rs;
	}

	/**
	 * Lets a caller supply the writer, so the rows go into that writer's buffer.
	 */
	public TreeBuilder(ResultSet rs, XmlBufferWriter xbw) {
		this.xbw = xbw;

		this.rs = rs;
	}

	/**
	 * A parent id not yet in the map leaves the row unattached, so neither it nor its later
	 * children reach the output. A duplicate id replaces the earlier map entry for later lookups.
	 * A failure mid-read is printed, and the tree built so far is returned.
	 */
	private static TreeModel buildTreeModel(ResultSet rs) {
		TreeModel model = new TreeModel();
		model.setId(ROOT);
		model.setName(ROOT);

		Map<String, TreeModel> map = new HashMap<String, TreeModel>();
		map.put(ROOT, model);

		try {
			while (rs.next()) {
				String parentId = rs.getString(1);
				if (parentId == null) {
					parentId = ROOT;
				}

				String mid = rs.getString(2);
				String namespace = rs.getString(3);
				String menuName = rs.getString(4);
				String modalDialog = rs.getString(5);
				String url = rs.getString(6);
				String author = rs.getString(7);

				TreeModel childModel = new TreeModel();
				childModel.setId(mid);
				childModel.setName(menuName);
				childModel.setImage(modalDialog);
				childModel.setNamespace(namespace);
				childModel.setLocation(url);
				childModel.setDescription(author);

				map.put(mid, childModel);

				TreeModel parent = map.get(parentId);
				if (parent != null) {
					childModel.setParent(parent);
				}
			}

			rs.close();
			map.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return model;
	}

	/**
	 * Builds the same tree as buildTreeModel but rewrites relative urls, and returns only the
	 * root's children as a JSON array. Example: namespace hr with url list.do gives
	 * /services/hr/list.do, while /x stays as it is.
	 */
	public static String toJSONString(ResultSet rs) {
		TreeModel model = new TreeModel();
		model.setId(ROOT);
		model.setName(ROOT);

		Map<String, TreeModel> map = new HashMap<String, TreeModel>();
		map.put(ROOT, model);

		try {
			while (rs.next()) {
				String parentId = rs.getString(1);
				if (parentId == null) {
					parentId = ROOT;
				}

				String mid = rs.getString(2);
				String namespace = rs.getString(3);
				String menuName = rs.getString(4);
				String modalDialog = rs.getString(5);

				String url = rs.getString(6);
				if (url != null && !url.startsWith("/"))
					url = "/services/" + namespace + "/" + url;

				String author = rs.getString(7);

				TreeModel childModel = new TreeModel();
				childModel.setId(mid);
				childModel.setName(menuName);
				childModel.setImage(modalDialog);
				childModel.setNamespace(namespace);
				childModel.setLocation(url);
				childModel.setDescription(author);

				map.put(mid, childModel);

				TreeModel parent = map.get(parentId);
				if (parent != null) {
					childModel.setParent(parent);
				}
			}

			rs.close();
			map.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}

		StringBuilder buf = new StringBuilder(500);

		buf.append("[");

		TreeModel[] tm = (TreeModel[]) model.getTreeModels();
		int len = tm.length;

		for (int i = 0; i < len; i++) {
			if (i > 0)
				buf.append(",");
			genJSONTree((TreeModel) tm[i], buf);
		}

		buf.append("]");

		return buf.toString();
	}

	/**
	 * Writes one node as an object: id always; code, name, url and author only when non-null; and
	 * a rows array only for a node with children. Recursion follows the tree's depth, and the
	 * image value is not emitted.
	 */
	private static void genJSONTree(TreeModel model, StringBuilder sb) {
		String id = model.getId();
		String name = model.getName();
		String ns = model.getNamespace();
		String url = model.getLocation();
		String author = model.getDescription();

		sb.append("{");
		sb.append("\"id\":\"").append(escapeJSON(id)).append("\"");
		if (ns != null)
			sb.append(",\"code\":\"").append(escapeJSON(ns)).append("\"");
		if (name != null)
			sb.append(",\"name\":\"").append(escapeJSON(name)).append("\"");
		if (url != null)
			sb.append(",\"url\":\"").append(escapeJSON(url)).append("\"");
		if (author != null)
			sb.append(",\"author\":\"").append(escapeJSON(author)).append("\"");

		TreeModel[] tm = (TreeModel[]) model.getTreeModels();
		if (tm != null) {
			int len = tm.length;
			if (len > 0) {
				sb.append(",\"rows\":[");
				for (int i = 0; i < len; i++) {
					if (i > 0)
						sb.append(",");
					genJSONTree((TreeModel) tm[i], sb);
				}
				sb.append("]");
			}
		}

		sb.append("}");
	}

	public static String escapeJSON(String s) {
		if (s == null)
			return null;
		StringBuilder out = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				out.append("\\\"");
				break;
			case '\\':
				out.append("\\\\");
				break;
			case '\n':
				out.append("\\n");
				break;
			case '\r':
				out.append("\\r");
				break;
			case '\t':
				out.append("\\t");
				break;
			default:
				if (c < 0x20)
					out.append(String.format("\\u%04x", (int) c));
				else
					out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * When the root has children, it is written as the outer row element with id and name root.
	 * The returned value is the writer's whole buffer, including anything written to it earlier.
	 */
	public StringBuilder buildTree() {
		genTree(buildTreeModel(rs));

		return xbw.getXmlBuffer();
	}

	/**
	 * A node with children becomes a row element wrapping its children's rows, while a node
	 * without children goes to genLeaf, which writes the same attributes in an empty row. A null
	 * child array writes nothing.
	 */
	private void genTree(TreeModel model) {
		TreeModel[] tm = (TreeModel[]) model.getTreeModels();
		if (tm == null)
			return;

		if (tm.length > 0) {
			String id = model.getId();
			String name = model.getName();
			String ns = model.getNamespace();
			String url = model.getLocation();
			String author = model.getDescription();
			String modal = model.getImage();

			xbw.writeStartElement("row");
			xbw.writeAttribute("id", id);
			xbw.writeAttribute("name", name);

			if (ns != null)
				xbw.writeAttribute("code", ns);

			if (url != null)
				xbw.writeAttribute("url", url);

			if (author != null)
				xbw.writeAttribute("author", author);

			// modal is written only when it has non-blank text, so a value made only of spaces is
			// dropped.
			if (modal != null && modal.trim().length() > 0)
				xbw.writeAttribute("modal", modal);

			for (int i = 0; i < tm.length; i++) {
				TreeModel child = (TreeModel) tm[i];

				genTree(child);
			}

			xbw.writeEndElement();
		} else {
			genLeaf(model);
		}
	}

	private void genLeaf(TreeModel model) {
		String id = model.getId();
		String name = model.getName();
		String ns = model.getNamespace();
		String url = model.getLocation();
		String author = model.getDescription();
		String modal = model.getImage();

		xbw.writeStartElement("row");
		xbw.writeAttribute("id", id);
		xbw.writeAttribute("name", name);

		if (ns != null)
			xbw.writeAttribute("code", ns);

		if (url != null)
			xbw.writeAttribute("url", url);

		if (author != null)
			xbw.writeAttribute("author", author);

		if (modal != null && modal.trim().length() > 0)
			xbw.writeAttribute("modal", modal);

		xbw.writeEndElement();
	}
}

/*
 * Tree node whose parent and child links are kept in both directions, so attaching from either
 * side produces the same links.
 */
package util;

import java.util.ArrayList;
import java.util.List;

/**
 * 树形结构Model
 * 
 */
public class TreeModel extends TreeAtrribute {
	private static final long serialVersionUID = 1L;
	protected static final TreeModel[] _treeModel = new TreeModel[0]; // 空数组
	protected List<TreeModel> treeModels = new ArrayList<TreeModel>(); // 存放的model列表
	protected TreeModel parentModel = null; // 父model
	private boolean last = true; // 是否为叶子节点

	/**
	 * A child with a null or empty id first gets one built from this node's id and the current
	 * child count. A child already present by equals is not added twice.
	 */
	public void addTreeModel(TreeModel treeModel) {
		if (treeModel.getId() == null || treeModel.getId().equals("")) {
			treeModel.setId(id + treeModels.size());
		}
		if (!treeModels.contains(treeModel)) {
			treeModels.add(treeModel);
			treeModel.setParent(this);
		}
	}

	public TreeModel[] getTreeModels() {
		TreeModel[] trees = treeModels.toArray(_treeModel);
		return trees;
	}

	public boolean isLast() {
		return last;
	}

	public void setLast(boolean last) {
		this.last = last;
	}

	/**
	 * addTreeModel and setParent call each other, and the contains check stops that recursion
	 * after one round. Gaining a child marks the parent as not a leaf, and a null parent changes
	 * nothing.
	 */
	public void setParent(TreeModel parentModel) {
		if (parentModel != null) {
			if (!parentModel.getModels().contains(this)) {
				parentModel.addTreeModel(this);
			}
			this.parentModel = parentModel;
			this.parentModel.setLast(false);
		}
	}

	public TreeModel getParent() {
		return parentModel;
	}

	public List<TreeModel> getModels() {
		return treeModels;
	}
}

/*
 * Parsed form of a path expression: its sections, plus flags set when it is built. The flags mark
 * root-anchored paths, paths meaning the node itself, paths ending in "*" that push into an array,
 * and paths that read a preloaded dataset.
 */
package com.cylatec.data.DaX.path;

import java.util.ArrayList;

public class JsonPath {

	ArrayList<PathSection> sections;

	// 原表达式内容
	private String pathText = "";

	private String pathTextNoStar = null;

	private boolean isArrayPushPath = false;

	/**
	 * 路径是否就是当前节点本身
	 */
	private boolean isCurrentRootPath = false;

	/**
	 * 是否从root开始取值
	 */
	private boolean isFromRootPath = false;

	/**
	 * 此路径引用的是预读的dataset，而不是原始dataset
	 */
	private boolean isForPreloadedDS = false;

	/**
	 * 预读dataset的名
	 */
	private String preloadedDSName;

	/**
	 * Edits the given list in place. A leading "$" is removed and marks the path as root-anchored,
	 * and "$" alone becomes one empty section, which also counts as the current node.
	 */
	public JsonPath(ArrayList<PathSection> sections) {
		this.sections = sections;
		if (sections.size() > 0 && sections.get(0).name.equals("$")) {
			this.isFromRootPath = true;
			sections.remove(0);
			if (sections.size() == 0)
				sections.add(new PathSection("", PathSection.Type.NORMAL));
		}
		if (sections.size() == 1 && sections.get(0).name.equals(""))
			this.isCurrentRootPath = true;
		// Only the last section may be "*"; an earlier one makes the path invalid.
		for (int i = 0; i < sections.size() - 1; i++) {
			if (sections.get(i).getType() == PathSection.Type.ARRAY_MATCH)
				throw new RuntimeException("路劲只允许最后一个节点为*(数组操作节点):"+this.toString());
		}
		this.isArrayPushPath = sections.get(sections.size() - 1).name.equals("*");
	}

	public void setPathToPreloadedDS(String preloadedDSName) {
		this.isForPreloadedDS = true;
		this.preloadedDSName = preloadedDSName;
	}

	public boolean isForPreloadedDS() {
		return isForPreloadedDS;
	}

	public String getPreloadedDSName() {
		return preloadedDSName;
	}

	public boolean isCurrentRootPath() {
		return isCurrentRootPath;
	}

	public boolean isFromRootPath() {
		return isFromRootPath;
	}

	public boolean isArrayEndPath() {
		return this.isArrayPushPath;
	}

	public ArrayList<PathSection> getSections() {
		return sections;
	}

	public void setPathText(String debugPathString) {
		this.pathText = debugPathString;
		if (isArrayPushPath) {
			// Cuts the '*' and the dot before it, so "$.a.*" gives "$.a".
			this.pathTextNoStar = pathText.substring(0, pathText.lastIndexOf('*') - 1);
		}
	}
	
	public String getPathText() {
		return pathText;
	}
	
	public String getNoStarPath() {
		return pathTextNoStar;
	}

	@Override
	public String toString() {
		return pathText;
	}

}

/*
 * Base of the record, paragraph, sentence and leaf tree. getMerkleTree recurses through children
 * to build nested JSON. getHashCode is the MD5 of recordId followed by each child's hash, or "0"
 * for a childless node. rangeTest hands an entity down to the first child that accepts it.
 */
package com.cylatec.merkle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import org.apache.commons.codec.digest.DigestUtils;
import org.bson.Document;

public abstract class MerkleNode {
	protected ArrayList<MerkleNode> children = new ArrayList<>();
	protected String recordId;
	public abstract void createChildren();

	public JSONObject getMerkleTree() {
		JSONObject object = new JSONObject();
		object.put("hashCode", getHashCode());
		String textHashCode = getTextHashCode();
		if(textHashCode != null) {
			object.put("textHashCode", textHashCode);
		}
		if (children != null && children.size() > 0) {
			JSONArray child = new JSONArray();
			for (MerkleNode node : children) {
				child.add(node.getMerkleTree());
			}
			object.put("children", child);
		}
		return object;
	}

	/**
	 * Lowercase hex MD5, 32 characters.
	 */
	protected String hashCode(String in) {
		return DigestUtils.md5Hex(in);
	}

	protected String getHashCode() {
		if (children != null && children.size() > 0) {
			// String.valueOf turns a null recordId into "null" rather than failing.
			StringBuilder builder = new StringBuilder(String.valueOf(recordId));
			for (MerkleNode merkleNode : children) {
				builder.append(merkleNode.getHashCode());
			}
			return hashCode(builder.toString());
		}
		// A node without children, such as a sentence with no entities, hashes to "0".
		return "0";
	}

	protected String getTextHashCode() {
		return null;
	}

	/**
	 * Each level adds its matching child after the recursive call returns. From a record, the
	 * collection therefore gains the sentence and then its paragraph. If no sentence covers the
	 * position, nothing is added and false is returned.
	 */
	public boolean rangeTest(int index, ArrayList<MerkleNode> collection, String type, int postition, Document entity) {
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i).rangeTest(index, collection, type, postition, entity)) {
				collection.add(children.get(i));
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return children.toString();
	}
}

/*
 * One sentence of a paragraph, covering the half-open range from startPosition to endPosition. It
 * takes entity leaves whose start position falls inside that range.
 */
package com.cylatec.merkle;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import org.bson.Document;

public class MerkleSentence extends MerkleNode {

	private int startPosition = 0;
	private int endPosition = 0;
	private String text;

	public MerkleSentence(String recordId, int startPosition, String text) {
		this.startPosition = startPosition;
		this.text = text;
		this.recordId = recordId;
		this.endPosition = startPosition + text.length();
	}
	
	@Override
	public boolean rangeTest(int index, ArrayList<MerkleNode> collection, String type, int postition, Document entity) {
		if(postition >= startPosition && postition < endPosition) {
			addChildren(index, type, postition, entity);
			return true;
		}
		return false;
	}
	
	/**
	 * These leaves are the sentence's only children, so its hash depends on them alone.
	 */
	public void addChildren(int index, String type, int postition, Document entity) {
		children.add(new MerkleLeaf(index, recordId, type, postition, entity));
	}

	@Override
	public JSONObject getMerkleTree() {
		JSONObject tree = super.getMerkleTree();
		tree.put("start", startPosition);
		tree.put("end", endPosition);
		return tree;
	}
	
	@Override
	protected String getTextHashCode() {
		return hashCode(this.text);
	}

	@Override
	public void createChildren() {
	}

}

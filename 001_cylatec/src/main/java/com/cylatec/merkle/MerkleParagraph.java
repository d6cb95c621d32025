/*
 * One paragraph: a title followed by the words appended after it. end() splits the accumulated
 * text on "。" into sentence children, each carrying its absolute start position.
 */
package com.cylatec.merkle;

import com.alibaba.fastjson.JSONObject;

import java.util.StringTokenizer;

public class MerkleParagraph extends MerkleNode {

	private String title;
	private int startPosition;
	private int endPosition;
	private StringBuilder paragraph;

	public MerkleParagraph(String recordId, String title, int startPosition) {
		this.title = title;
		this.recordId = recordId;
		this.startPosition = startPosition;
		this.endPosition = startPosition + title.length();
		this.paragraph = new StringBuilder(title);
	}

	public void append(String text, int location) {
		paragraph.append(text);
		endPosition = location + text.length();
	}
	
	/**
	 * Must be called after the last append. A second call adds every sentence again.
	 */
	public void end() {
		createChildren();
	}

	@Override
	public void createChildren() {
		String text = paragraph.toString();
		int index = 0;
		StringTokenizer tokenizer = new StringTokenizer(text, "。");
		while (tokenizer.hasMoreElements()) {
			String token = tokenizer.nextToken();
			// StringTokenizer drops the delimiters, so "。" is restored on every token except the
			// last, unless the text ends with one. "A。B" yields "A。" and "B", while "A。B。" yields
			// "A。" and "B。". Consecutive "。" produce no empty sentences.
			if(tokenizer.hasMoreElements() || index + token.length() + 1 == text.length()){
				token += "。";
			}
			// Searching from the running offset gives each sentence's offset within the text.
			// Adding the paragraph start turns that into a position in the record.
			index = text.indexOf(token, index);
			int start = startPosition + index;
			children.add(new MerkleSentence(recordId, start, token));
			index += token.length();
		}
	}

	@Override
	public JSONObject getMerkleTree() {
		JSONObject object = super.getMerkleTree();
		object.put("title", title);
		return object;
	}

	@Override
	protected String getTextHashCode() {
		return hashCode(paragraph.toString());
	}

}

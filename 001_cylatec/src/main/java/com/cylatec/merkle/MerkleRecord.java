/*
 * Root node for one MongoDB record. The paragraphs are built from the ordered word list in
 * msdata."原文位置". Then each entity in the six listed categories is attached to the sentence whose
 * range holds its start position. getMerkleTree adds one hash per category, built from the nodes
 * collected for that category.
 */
package com.cylatec.merkle;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.bson.Document;

public class MerkleRecord extends MerkleNode {

	/**
	 * Only msdata keys in this list are treated as entity categories.
	 */
	private static final ArrayList<String > doTiles = new ArrayList<>();

	static {
		doTiles.add(MerkleLeaf.TYPE_GONGNENGMIAOSHU);
		doTiles.add(MerkleLeaf.TYPE_HUAYAN);
		doTiles.add(MerkleLeaf.TYPE_JIBENXINXI);
		doTiles.add(MerkleLeaf.TYPE_YONGYAO);
		doTiles.add(MerkleLeaf.TYPE_ZHENDUAN);
		doTiles.add(MerkleLeaf.TYPE_ZHENGZHUANG);
	}
	
	private Document document;
	private String text;
	/**
	 * Holds, per category, the nodes collected by rangeTest: a sentence then its paragraph for
	 * each matched entity.
	 */
	private HashMap<String, ArrayList<MerkleNode>> leafMap = new HashMap<>();

	public MerkleRecord(Document doc) {
		// getString casts the value, so a non-string recordid throws ClassCastException here.
		this.recordId = doc.getString("recordid");
		this.document = doc;
		// The paragraphs must exist before the entity loop, because rangeTest searches them.
		createChildren();
		// 初始化数据集合
		Document msdata = (Document) this.document.get("msdata");
		Iterator<String> keyIterator = msdata.keySet().iterator();
		while (keyIterator.hasNext()) {
			String key = keyIterator.next();
			if (doTiles.contains(key)) {
				List<Document> docs = (List<Document>) msdata.get(key);
				if (doc.size() > 0) {
					for (int i = 0; i < docs.size(); i++) {
						Document document = docs.get(i);
						// An entity without a readable position gets 0 and lands in whichever
						// sentence covers position 0.
						int position = MerkleLeaf.getEntityPosition(key, document);
						ArrayList<MerkleNode> nodes = leafMap.get(key);
						if(nodes == null) {
							nodes = new ArrayList<>();
							leafMap.put(key, nodes);
						}
						// i is the entity's index within its category list and is stored on the
						// leaf. An entity matching no sentence adds nothing.
						rangeTest(i, nodes, key, position, document);
					}
				}
			}
		}
	}
	
	@Override
	public void createChildren() {
		Document msdata = (Document) this.document.get("msdata");
		// A missing 原文位置 list throws NullPointerException in the loop below.
		List<Document> yuanWen = (List<Document>) msdata.get("原文位置");
		MerkleParagraph paragraph = null;
		StringBuilder builder = new StringBuilder();
		for (Document document : yuanWen) {
			String word = document.get("word").toString();
			builder.append(word);
			// Positions are stored as strings, so a non-numeric value throws
			// NumberFormatException.
			int startPosition = Integer.parseInt(document.getString("开始位置"));
			// 段落标题
			if (document.get("nature").equals("段落标题")) {
				if (paragraph != null) {
					paragraph.end();
				}
				paragraph = new MerkleParagraph(recordId, word, startPosition);
				this.children.add(paragraph);
			} else {
				if (paragraph != null) {
					paragraph.append(word, startPosition);
				}
			}
		}
		if (paragraph != null) {
			paragraph.end();
		}
		text = builder.toString();
	}

	@Override
	protected String getTextHashCode() {
		return hashCode(text);
	}
	
	@Override
	public JSONObject getMerkleTree() {
		// Each category key maps to the MD5 of its collected nodes' hashes joined together. A
		// category whose entities all missed still gets an entry, the MD5 of "".
		JSONObject tree = super.getMerkleTree();
		Iterator<String> kIterator = leafMap.keySet().iterator();
		while(kIterator.hasNext()) {
			String key = kIterator.next();
			ArrayList<MerkleNode> list = leafMap.get(key);
			StringBuilder builder = new StringBuilder();
			for(MerkleNode merkleNode : list) {
				builder.append(merkleNode.getHashCode());
			}
			tree.put(key, hashCode(builder.toString()));
		}
		return tree;
	}

}

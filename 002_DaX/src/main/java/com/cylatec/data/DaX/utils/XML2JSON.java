/*
 * Parses an XML string with doctype declarations refused and secure processing on, then rebuilds
 * the tree as insertion-ordered JSON under the root element's name. toValue recurses through each
 * element, merging its attributes, child elements and text into one object, or into a plain string
 * when there is only text.
 */
package com.cylatec.data.DaX.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XML转JSON: 元素按文档顺序成为键, 重复元素成为数组, 保留属性和文本
 */
public class XML2JSON {

	public static JSONObject toJSON(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Any input with a DOCTYPE fails to parse and surfaces as the RuntimeException below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Element root = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			// The true flag makes the JSONObject keep insertion order, so keys follow document
			// order.
			JSONObject json = new JSONObject(true);
			json.put(root.getNodeName(), toValue(root));
			return json;
		} catch (Exception e) {
			throw new RuntimeException("XML解析失败: " + e.getMessage(), e);
		}
	}

	private static Object toValue(Element element) {
		JSONObject obj = new JSONObject(true);
		NamedNodeMap attrs = element.getAttributes();
		// Attributes go into the same object as child elements, so a child with the same name as
		// an attribute turns that attribute's value into the first array item.
		for (int i = 0; i < attrs.getLength(); i++) {
			obj.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		StringBuilder text = new StringBuilder();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Object value = toValue((Element) child);
				Object old = obj.get(child.getNodeName());
				// The first occurrence of a name is stored as is, and later ones turn it into an
				// array. For example, <a><b>1</b><b>2</b><b>3</b></a> gives
				// {"a":{"b":["1","2","3"]}}.
				if (old == null) {
					obj.put(child.getNodeName(), value);
				} else if (old instanceof JSONArray) {
					((JSONArray) old).add(value);
				} else {
					JSONArray arr = new JSONArray();
					arr.add(old);
					arr.add(value);
					obj.put(child.getNodeName(), arr);
				}
			} else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				// Text and CDATA from all direct children are joined in order, and comments and
				// processing instructions are dropped.
				text.append(child.getNodeValue());
			}
		}
		String content = text.toString().trim();
		// An element with no attributes and no child elements becomes its trimmed text: <b> x </b>
		// gives "x" and <b/> gives "".
		if (obj.isEmpty()) {
			return content;
		}
		// Mixed content keeps its text under the key "content" next to the attributes and
		// children.
		if (!content.isEmpty()) {
			obj.put("content", content);
		}
		return obj;
	}
}

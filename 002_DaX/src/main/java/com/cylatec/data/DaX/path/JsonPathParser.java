/*
 * Turns a dotted path string into a JsonPath. Each dot-separated piece becomes a PathSection: a
 * piece ending in "]" carries "&"-separated key=value conditions, and "*" becomes an array-push
 * section. A leading "@name" piece is removed and recorded as the preloaded dataset to read.
 */
package com.cylatec.data.DaX.path;

import java.util.ArrayList;

public class JsonPathParser {

	/**
	 * Parses one sample path with conditions and prints any error.
	 */
	public static void main(String[] args) {
		try {
			JsonPathParser.parse("$.a[m=f&mm=eee&wee=456].b.c");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static JsonPath parse(String line) throws Exception {
		try {
			String sections[] = line.trim().split("\\.");
			ArrayList<PathSection> paths = new ArrayList<PathSection>();
			//如果是读取预读的数据库，则需要在paths中刨除它，所以需定义此字段
			String toPreloadedDSName = null;

			for (int i = 0; i < sections.length; i++) {
				PathSection section = parseSection(i, sections[i]);
				// Only the first piece can name a dataset, and a bare "@" stays an ordinary name;
				// "@users.id" reads "id" from dataset "users".
				if (section != null) {
					// 如果此section为@name格式的说明要读取预加载的数据集，则应当删除，因为jsonpath不可能是@xxx这种格式的
					if (i == 0 && section.getName().length() > 1 && section.getName().charAt(0) == '@') {
						toPreloadedDSName = section.getName().substring(1);
					}
					else {

						paths.add(section);
					}
				}
			}
			// An empty result, such as from "@users" alone, becomes one empty section meaning the
			// current node.
			if (paths.size() == 0)
				paths.add(new PathSection("", PathSection.Type.NORMAL));

			JsonPath jsonPath = new JsonPath(paths);
			if (toPreloadedDSName != null)
				jsonPath.setPathToPreloadedDS(toPreloadedDSName);
			jsonPath.setPathText(line);
			return jsonPath;
		}
		catch (Exception e) {
			// Any parse failure is rethrown with the path text as its message.
			throw new RuntimeException(line, e);
		}
	}

	private static PathSection parseSection(int index, String section) {
		if (section.endsWith("]")) {
			// For "a[m=f&n=/x/]" the name is "a" and the conditions are m=f and a fuzzy n on x;
			// each pair must split on "=" into exactly two non-empty trimmed parts.
			String subCondition = section.substring(section.indexOf('[') + 1, section.lastIndexOf(']'));
			String name = section.substring(0, section.indexOf('['));
			PathSection pathSection = new PathSection(name, PathSection.Type.NORMAL);
			String[] sbuConditions = subCondition.split("&");
			Condition[] conditions = new Condition[sbuConditions.length];
			for (int i = 0; i < sbuConditions.length; i++) {
				String[] kv = sbuConditions[i].split("=");
				for (int j = 0; j < kv.length; j++) {
					kv[j] = kv[j].trim();
				}
				if (kv.length != 2 || kv[1].isEmpty() || kv[0].isEmpty()) {
					throw new RuntimeException("路由路劲条件语法错误: " + section);
				}
				Condition condition = new Condition(kv[0], kv[1]);
				conditions[i] = condition;
			}
			pathSection.conditions = conditions;
			return pathSection;
		}
		else if (section.equals("*")) {
			return new PathSection("*", PathSection.Type.ARRAY_MATCH);
		}
		else {
			// 表达式:
			// aaa.bbb.ccc.ddd
			return new PathSection(section, PathSection.Type.NORMAL);
		}
	}

}

/*
 * Lines in later files overwrite the code and weight of names already loaded. findSimilar keeps
 * names scoring at least 0.5 and returns each code once, in rank order; for example, 阿莫西林 against
 * 阿莫西林胶囊 shares 4 characters, giving 4×2/(4+6)=0.8. run treats an absent or zero weight as 1.
 */
package stubs.sd;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 替身: 第三方编码工具 sdi3.jar(诊断编码2.SDITool3) 和 sdr1.jar(用药归类.SDRTool) 的共同实现, 两个jar各带一份.
 * 只写调用者用到的成员: SCodeTool 反射调用 findSimilar(String)、update(String)、update(String, int),
 * 运行第三方Jar包工具(NDThirdpartJarTask) 调用 run(String).
 * 名称→编码的词典由update从文件载入(每行: 名称 编码, 以空格或tab分隔), 同一个类加载器里的实例共用;
 * findSimilar按字的重合度找出相近的名称, 返回它们的编码.
 * 本类不用内部类: ThirdJarLoader换jar时会关掉旧的类加载器.
 */
public class CodeDictionaryTool {
	// 工具名, 用于输出
	private final String toolName;
	// 名称 -> 编码
	private static final LinkedHashMap<String, String> codes = new LinkedHashMap<String, String>();
	// 名称 -> 权重
	private static final HashMap<String, Integer> weights = new HashMap<String, Integer>();
	// 相似度下限
	private static final double MIN_SIMILARITY = 0.5;

	protected CodeDictionaryTool(String toolName) {
		this.toolName = toolName;
	}

	public String[] findSimilar(String word) {
		List<Object[]> found = new ArrayList<Object[]>();
		synchronized (codes) {
			for (String name : codes.keySet()) {
				double similarity = similarity(word == null ? "" : word, name);
				if (similarity >= MIN_SIMILARITY) {
					found.add(new Object[] { codes.get(name), similarity, weights.get(name) });
				}
			}
		}
		// 相似度高的在前, 相同时权重高的在前
		found.sort((a, b) -> a[1].equals(b[1]) ? (Integer) b[2] - (Integer) a[2] : Double.compare((Double) b[1], (Double) a[1]));
		List<String> result = new ArrayList<String>();
		for (Object[] one : found) {
			if (!result.contains(one[0])) {
				result.add((String) one[0]);
			}
		}
		return result.toArray(new String[0]);
	}

	public void update(String filePath) throws Exception {
		update(filePath, 1);
	}

	public void update(String filePath, int weight) throws Exception {
		int count = 0;
		for (String line : Files.readAllLines(Paths.get(filePath), StandardCharsets.UTF_8)) {
			String[] parts = line.trim().split("[\\t ]+");
			if (parts.length < 2) {
				continue;
			}
			synchronized (codes) {
				codes.put(parts[0], parts[1]);
				weights.put(parts[0], weight);
			}
			count++;
		}
		System.out.println(toolName + ": 从" + filePath + "载入" + count + "条编码(权重" + weight + "), 词典共" + codes.size() + "条");
	}

	/**
	 * 运行第三方Jar包工具的入口: 用任务配置里的filename(和weight)更新词典
	 */
	public void run(String config) throws Exception {
		JSONObject json = JSONObject.parseObject(config);
		String fileName = json.getString("filename");
		if (fileName == null || "".equals(fileName)) {
			throw new Exception("参数‘filename’不能为空");
		}
		int weight = json.getIntValue("weight");
		update(fileName, weight == 0 ? 1 : weight);
	}

	/**
	 * 两个词共有的字数 * 2 / 两词字数之和
	 */
	private static double similarity(String a, String b) {
		StringBuilder rest = new StringBuilder(b);
		int common = 0;
		for (int i = 0; i < a.length(); i++) {
			int index = rest.indexOf(a.substring(i, i + 1));
			if (index >= 0) {
				rest.deleteCharAt(index);
				common++;
			}
		}
		return a.length() + b.length() == 0 ? 0 : common * 2.0 / (a.length() + b.length());
	}
}

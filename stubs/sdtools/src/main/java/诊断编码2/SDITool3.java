package 诊断编码2;

import stubs.sd.CodeDictionaryTool;

/**
 * 替身: 代替第三方诊断编码工具 ./data/libs/sdi3.jar 里的 诊断编码2.SDITool3 (本工程没有它), 词典是 诊断名→编码.
 */
public class SDITool3 extends CodeDictionaryTool {

	public SDITool3() {
		super("诊断编码");
	}
}

package 用药归类;

import stubs.sd.CodeDictionaryTool;

/**
 * 替身: 代替第三方用药归类工具 ./data/libs/sdr1.jar 里的 用药归类.SDRTool (本工程没有它), 词典是 药名→归类编码.
 */
public class SDRTool extends CodeDictionaryTool {

	public SDRTool() {
		super("用药归类");
	}
}

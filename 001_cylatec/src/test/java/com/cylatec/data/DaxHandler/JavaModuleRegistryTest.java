/*
 * Reads JavaModuleRegistry's private static map "registerModule" by reflection and checks that
 * loading each name gives an instance of the mapped class. Failures are collected before the
 * assertion, so one report lists every broken entry. It then checks that an unknown name raises
 * the registry's own message.
 */
package com.cylatec.data.DaxHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cylatec.data.DaX.utils.DaxJavaModuleLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;

/**
 * 引擎经DaxJavaModuleLoader按中文名找到注册表里的每个模块; 未注册的名字报注册表自己的错误
 */
public class JavaModuleRegistryTest {

	@Test
	public void everyRegisteredModuleLoadsByItsName() throws Exception {
		Field field = JavaModuleRegistry.class.getDeclaredField("registerModule");
		field.setAccessible(true);
		ArrayList<String> failed = new ArrayList<>();
		Map<?, ?> modules = (Map<?, ?>) field.get(null);
		for (Object name : modules.keySet()) {
			try {
				assertEquals(modules.get(name), DaxJavaModuleLoader.loadJavaModule((String) name).getClass().getName());
			} catch (Throwable e) {
				failed.add(name + ": " + e);
			}
		}
		assertTrue(failed.toString(), failed.isEmpty());
		// Keeps an empty or cut-down map from letting the loop pass with nothing checked.
		assertTrue(modules.size() > 100);
		try {
			DaxJavaModuleLoader.loadJavaModule("不存在的模块");
		} catch (RuntimeException e) {
			assertEquals("找不到handler: 不存在的模块, 请检查是否拼写错误！", e.getMessage());
			return;
		}
		throw new AssertionError("未注册的模块没有报错");
	}
}

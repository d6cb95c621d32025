/*
 * Creates a module instance by name. A registry class is looked up by name on the classpath and
 * kept after its first use. The registry maps the module name to a class name, and that class is
 * then built with its no-argument constructor.
 */
package com.cylatec.data.DaX.utils;

import com.cylatec.data.DaX.ModuleRegistry;

/**
 * 从类路径上的handler库注册表中装载java模块
 */
public class DaxJavaModuleLoader {

	private static final String REGISTRY_CLASS = "com.cylatec.data.DaxHandler.JavaModuleRegistry";
	private static ModuleRegistry registry = null;

	public static Object loadJavaModule(String name) {
		try {
			// The registry is built only on the first call, and later calls reuse the same
			// instance.
			if (registry == null) {
				registry = (ModuleRegistry) Class.forName(REGISTRY_CLASS).getDeclaredConstructor().newInstance();
			}
			String className = (String) registry.getModuleRegistryInfo(name);
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (RuntimeException e) {
			throw e;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("找不到模块: " + name + ", 类路径上没有模块库" + e.getMessage(), e);
		} catch (Exception e) {
			throw new RuntimeException("模块创建失败: " + name + ", " + e, e);
		}
	}
}

/*
 * Base for module registration: a module answers a command string with info of any type.
 */
package com.cylatec.data.DaX;

public abstract class ModuleRegistry {

	//所有模块需要实现的注册者
	public abstract Object getModuleRegistryInfo(String cmd);
	
}

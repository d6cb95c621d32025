/*
 * One step of a parsed path: a name, a type (the parser gives ARRAY_MATCH only to "*") and
 * optional bracket conditions; the parser and JsonPath use the package-visible fields directly.
 */
package com.cylatec.data.DaX.path;

public class PathSection {
	
	public static enum Type {
		ARRAY_MATCH, NORMAL
	}
	
	private Type type = Type.NORMAL;
	
	PathSection parent;
	String name = "";
	Condition[] conditions = null;
	
	protected PathSection(Type type) {
		this.type = type;
	}

	protected PathSection(String name, Type type) {
		this.type = type;
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
	public Type getType() {
		return type;
	}
	
	public Condition[] getConditions() {
		return conditions;
	}
	
	public boolean haveConditions() {
		return conditions != null && conditions.length > 0;
	}
	
	@Override
	public String toString() {
		return "name: " + name + ", type: " + type;
	}


}

package com.ixberel.wpcommon;

import java.io.Serializable;

/**
 * Describes a plug-in application: its name, type, jar file, main class and parameters.
 */
public class Plugin implements Serializable {
	public static final long serialVersionUID = -7212393540622643226L;
	public String name;
	public String type;
	public String fileName;
	public String fullClass;
	public String parameters;
	/**
	 * the constructor of the plug-in.
	 */
	public Plugin(String name, String type, String file, String className,
			String params) {
		this.name = name;
		this.type = type;
		fileName = file;
		fullClass = className;
		parameters = params;
	}


	/**
	 * get the jar file name
	 */
	public String getFileName() {
		return fileName;

	}

	/**
	 * get the full class name of your plug-in class.
	 */
	public String getFullClass() {
		return fullClass;
	}

	/**
	 * get the parameters.
	 */
	public String getParameters() {
		return parameters;
	}

	/**
	 * set jar file name.
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * set full class name(package+.+className).
	 */
	public void setFullClass(String fullClass) {
		this.fullClass = fullClass;
	}

	public void setParameters(String parameters) {
		this.parameters = parameters;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public String getType()
	{
		return type;
	}

	public void setType(final String type)
	{
		this.type = type;
	}
}

/*
 * Holds one shared set of node IDs, name, version and password in public fields. getInstance
 * creates the instance on its first call and returns that same one afterwards.
 */
package com.brivimex;

/**
 * Singleton class to save node settings
 */
public class NodeSettings 
{
	private static NodeSettings nodeSettings = null;
	
	public int ldnID = 0;
    public int sysID = 0;
    public String version = "";
    public String name = "";
    public byte[] psw = new byte[Global.KEY_LENGTH];
    public String strPlainPassword = "";

	// Constructor
	private NodeSettings()
	{

	}
	
	public static NodeSettings getInstance()
	{
		if (nodeSettings == null)
		{
			nodeSettings = new NodeSettings();
		}
		return nodeSettings;
	}
}

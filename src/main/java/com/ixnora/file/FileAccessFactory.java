/*
 * Creates an ExternalStorageAccess by reflection through the named class's no-argument
 * constructor, either from the fixed default class name or from a caller-supplied one.
 */
package com.ixnora.file;

public abstract class FileAccessFactory 
{
	public static final String EXTERNAL_STORAGE_ACCESS_CLASS_PATH = "com.ixnora.common.DataStore";

	public static ExternalStorageAccess getInstance() throws Exception
	{
		return (ExternalStorageAccess)(Class.forName(EXTERNAL_STORAGE_ACCESS_CLASS_PATH).newInstance());
	}
	
	public static ExternalStorageAccess getInstance(String className) throws Exception
    {
        // Throws if the class cannot be loaded or instantiated, or a ClassCastException if it does
        // not implement ExternalStorageAccess.
        return (ExternalStorageAccess)(Class.forName(className).newInstance());
    }
}

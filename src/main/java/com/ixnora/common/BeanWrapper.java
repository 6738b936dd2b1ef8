/*
 * Reads and writes one object's fields by name through reflection, lifting access checks only
 * during each call. Lookups use the class taken in the constructor, which setBeanInstance does not
 * change.
 */
package com.ixnora.common;

import java.lang.reflect.Field;

/** Implementation of wrapping java beans. */
public class BeanWrapper {

	private Object beanInstance;
	private Class beanClass;

	public BeanWrapper(Object instance)
	{
		this.beanInstance = instance;
		// A null instance throws NullPointerException here.
		this.beanClass = instance.getClass();
	}

	public Object getBeanInstance()
	{
		return beanInstance;
	}

	public void setBeanInstance(Object beanInstance)
	{
		this.beanInstance = beanInstance;
	}

	public void setPropertyValue(String propertyName, Object propertyValue) throws NoSuchFieldException, IllegalAccessException
	{
		// Only fields declared on that class itself are found; inherited or unknown names throw
		// NoSuchFieldException.
		Field field = beanClass.getDeclaredField(propertyName);
		boolean accessFlag = field.isAccessible();
		if (!field.isAccessible())
		{
			field.setAccessible(true);
		}
		field.set(beanInstance, propertyValue);
		// Restores the field's earlier accessibility.
		if (!accessFlag)
		{
			field.setAccessible(false);
		}
	}

	public Object getPropertyValue(String propertyName) throws NoSuchFieldException, IllegalAccessException
	{
		Field field = beanClass.getDeclaredField(propertyName);
		boolean accessFlag = field.isAccessible();
		if (!field.isAccessible())
		{
			field.setAccessible(true);
		}
		Object value = field.get(beanInstance);
		if (!accessFlag)
		{
			field.setAccessible(false);
		}
		return value;
	}
}

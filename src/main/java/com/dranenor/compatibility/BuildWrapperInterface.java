/*
 * Accessors, one per Build field, implemented by BuildWrapper's version-specific classes.
 */
package com.dranenor.compatibility;

public interface BuildWrapperInterface 
{
	public String HARDWARE();
	public String UNKNOWN();
	public String RADIO();
	public String CPU_ABI2();	
	public String BOOTLOADER();
	
}

/*
 * Declares a module's valid and active states; CoreModule implements them, with validity inherited
 * from a parent module.
 */
package com.nornera.android.core;

/**
 * <p>A part of the SDK that can be valid or invalid, and active once it has been initialised.</p>
 */
public interface Module
{

	boolean isValid();

	boolean isValidAndInvalidate();

	void setInactive();

	void setActive();

	boolean isActive();

	void setInvalid();

	void setValid();

	boolean requiresInitialization();

}

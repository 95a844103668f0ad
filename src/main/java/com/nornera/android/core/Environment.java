/*
 * Holds the developer debug flag and the core module tree. Each CoreModule's validity depends on
 * its own flag and on its parent's, so invalidating SDK invalidates Error Upload, Permissions and
 * Storage at once, while their active flags stay separate.
 */
package com.nornera.android.core;

import com.nornera.android.core.util.Validator;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>Process-wide switches of the SDK and the core modules every other module depends on.</p>
 */
public final class Environment
{

	private static volatile boolean developerDebugEnabled;

	private Environment()
	{
	}

	/**
	 * @return True when request failures are to be logged in detail.
	 */
	public static boolean isCommunicationDebug()
	{
		// Reads the same flag as isDeveloperDebugEnabled; there is no separate switch for
		// communication.
		return developerDebugEnabled;
	}

	public static boolean isDeveloperDebugEnabled()
	{
		return developerDebugEnabled;
	}

	public static void setDeveloperDebugEnabled(boolean enabled)
	{
		developerDebugEnabled = enabled;
	}

	/**
	 * <p>A module with a valid and an active flag. A module with a parent is valid only while the
	 * parent is.</p>
	 */
	public static class CoreModule implements Module
	{

		private final String name;
		private final Module parent;
		private volatile boolean valid = true;
		private final AtomicBoolean active = new AtomicBoolean(false);

		public CoreModule(String name, Module parent)
		{
			this.name = name;
			this.parent = parent;
		}

		@Override
		public boolean isValid()
		{
			// Walked up the parent chain on every call: after SDK.setInvalid(), STORAGE.isValid()
			// is false though its own flag is still true, and SDK.setValid() makes it true again.
			// Validator.isValidSDKVersion() must also return true.
			return valid && (parent == null || parent.isValid()) && Validator.isValidSDKVersion();
		}

		@Override
		public boolean isValidAndInvalidate()
		{
			// Returns true only while the module and its parents are valid, then clears the
			// module's own flag so the next call returns false; unlike isValid it does not consult
			// Validator.isValidSDKVersion().
			if (valid && (parent == null || parent.isValid()))
			{
				valid = false;
				return true;
			}
			return false;
		}

		@Override
		public void setInactive()
		{
			active.set(false);
		}

		@Override
		public void setActive()
		{
			active.set(true);
		}

		@Override
		public boolean isActive()
		{
			return active.get();
		}

		@Override
		public void setInvalid()
		{
			valid = false;
		}

		@Override
		public void setValid()
		{
			valid = true;
		}

		@Override
		public boolean requiresInitialization()
		{
			// Every core module reports that it needs initialization.
			return true;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	public static final class CoreModulesManager
	{

		/**
		 * The root of the tree; the other three modules name it as their parent.
		 */
		public static final Module SDK = new CoreModule("SDK", null);
		public static final Module ERROR_UPLOAD = new CoreModule("Error Upload", SDK);
		public static final Module PERMISSIONS = new CoreModule("Permissions", SDK);
		public static final Module STORAGE = new CoreModule("Storage", SDK);

		private CoreModulesManager()
		{
		}
	}

}

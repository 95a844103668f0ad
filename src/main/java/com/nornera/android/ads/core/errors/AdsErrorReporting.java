/*
 * Declares, as constants, the modules of the ads SDK that internal errors are reported against;
 * CONFIG is the configuration module, created with the SDK entry of
 * Environment.CoreModulesManager.
 */
package com.nornera.android.ads.core.errors;

import com.nornera.android.core.Environment;
import com.nornera.android.core.Module;

/**
 * <p>The modules of the ads SDK that internal errors are reported against.</p>
 */
public final class AdsErrorReporting
{

	public static final Module CONFIG = new Environment.CoreModule("Ads Config",
	                                                               Environment.CoreModulesManager.SDK);

	private AdsErrorReporting()
	{
	}

}

/*
 * Holds only the nested TutorialPart enum.
 */
package com.mobile.bizo.tattoolibrary;

/**
 * The parts of the editor tutorial: FIRST when a photo opens, SECOND when a second layer is added.
 */
public class TutorialManager {
	public enum TutorialPart {
		FIRST, SECOND
	}
}

package com.eldatec.libs.gdpr;

/**
 * The consent helper a game may hand to the analytics manager. The game uses none, so
 * GDPRHelperWrapper.instance stays null, and there is no consent logic here.
 */
public class GDPRHelper {
}

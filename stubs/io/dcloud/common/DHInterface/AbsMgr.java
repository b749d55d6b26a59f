package io.dcloud.common.DHInterface;

/**
 * Stand-in for the web-app runtime's manager base class (a host program, not rebuilt here); the
 * runtime hands its instance to the code that calls it.
 */
public abstract class AbsMgr implements IMgr {
}

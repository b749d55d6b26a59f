package io.dcloud.common.DHInterface;

/**
 * Stand-in for the web-app runtime's manager interface (a host program, not rebuilt here).
 */
public interface IMgr {

    enum MgrType {
        WindowMgr,
        AppMgr
    }

    /** Hands an event to the manager of the given type. */
    Object processEvent(MgrType mgrType, int event, Object args);
}

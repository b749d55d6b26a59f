/*
 * Tests CommandDispatcher with a fake AbsMgr that records each processEvent call as "type event
 * args". Commands go in as "snc:" strings, and nothing reaches the manager until the main looper
 * runs. After that, the recorded list shows which manager, event number and argument each action
 * becomes.
 */
package io.dcloud.common.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IMgr;

@RunWith(RobolectricTestRunner.class)
public class CommandDispatcherTest {

    private final List<String> events = new ArrayList<>();
    private final CommandDispatcher dispatcher = new CommandDispatcher(new AbsMgr() {
        @Override
        public Object processEvent(IMgr.MgrType mgrType, int event, Object args) {
            events.add(mgrType + " " + event + " " + args);
            return null;
        }
    });

    @Test
    public void commandsReachTheManagerOnTheMainLooper() {
        dispatcher.dispatch("snc:update all");
        dispatcher.dispatch("snc:update current");
        dispatcher.dispatch("snc:update page7");
        dispatcher.dispatch("snc:script restart");
        dispatcher.dispatch("snc:update current\nscript restart");
        // Dispatch only posts the work, so nothing is recorded before the looper idles.
        assertTrue(events.isEmpty());

        ShadowLooper.idleMainLooper();
        // Events keep dispatch order. "update all" gives WindowMgr 13, "update current" gives 12,
        // and any other target gives 14 with the target as argument. "script restart" gives AppMgr
        // 3 with "snc:CID". A two-line command gives one event per line.
        assertEquals(Arrays.asList("WindowMgr 13 null", "WindowMgr 12 null", "WindowMgr 14 page7",
                "AppMgr 3 snc:CID", "WindowMgr 12 null", "AppMgr 3 snc:CID"), events);
    }

    @Test
    public void unknownActionReachesNothing() {
        // An unknown verb, an unknown script action and an update without a target all produce no
        // event.
        dispatcher.dispatch("snc:open page7");
        dispatcher.dispatch("snc:script stop");
        dispatcher.dispatch("snc:update");
        ShadowLooper.idleMainLooper();

        assertTrue(events.isEmpty());
    }
}

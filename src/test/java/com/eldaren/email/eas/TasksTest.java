package com.eldaren.email.eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import cn.eldaren.himail.R;

import com.eldaren.email.StartApp;
import com.eldaren.email.model.Account2;
import com.eldaren.email.ui.task.editor.TaskEditorActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.eas.EasServerStandIn;

/**
 * Tasks (job 24): the drawer's Tasks row opens the Exchange account's Tasks folder, which lists
 * the server's tasks; the task tapped opens in TaskEditorActivity and the edit reaches the server
 * as a Sync Change, and the list's row shows the edited subject; marked done, it moves below the
 * completed tasks' header.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TasksTest {
    @Test
    public void serverTasksAreListedAndAnEditReachesTheServer() throws Exception {
        EasServerStandIn server = new EasServerStandIn(StartApp.USER, StartApp.PASSWORD);
        server.start();
        try {
            server.addTask("Buy milk", System.currentTimeMillis() + 86400000L);
            StartApp app = new StartApp();
            app.start();
            ExchangeAccount.setUp(app, server, StartApp.PASSWORD);
            Account2 account = (Account2) ExchangeAccount.account();
            account.setSyncTask(true); // the account setting "sync tasks", which syncs the Tasks folder
            // the drawer's Tasks row opens the task list; a tap on the task opens the editor
            app.play("wait:3000;back;drawer;wait:1000;scroll:menu_list;wait:1000;tap:Tasks;wait:2000;tap:Buy milk;wait:2000");
            assertEquals(TaskEditorActivity.class, app.top().getClass());
            app.play("type:subject_editor=Buy oat milk;tap:actionbar_done;wait:3000;idle");
            assertEquals(Collections.singletonList("Buy oat milk"), server.getSubjects("8"));
            // back on the task list, the row redraws with the new subject
            app.play("idle;wait:1000;idle");
            assertTrue(app.shows("Buy oat milk"));
            assertFalse(app.shows("Buy milk"));
            // marked done, the task moves from below the open tasks' header to below the completed
            // one: rows header, task, header become header, header, task
            final List<String> moves = new ArrayList<>();
            ((RecyclerView) app.top().findViewById(R.id.task_list)).getAdapter().registerAdapterDataObserver(
                    new RecyclerView.AdapterDataObserver() {
                        @Override public void onItemRangeMoved(int from, int to, int count) {
                            moves.add(from + " to " + to);
                        }
                    });
            app.play("swipe:Buy oat milk=right;wait:3000;idle");
            assertEquals(Collections.singletonList("1 to 2"), moves);
        } finally {
            server.stop();
        }
    }
}

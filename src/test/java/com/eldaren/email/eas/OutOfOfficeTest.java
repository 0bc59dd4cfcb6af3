/*
 * Saves an out-of-office state through the Exchange account's RemoteFolder and loads it back,
 * checking that the status and the internal message survive. Both calls report to one callback,
 * which puts whatever outcome arrives on a queue: the SyncState, the Throwable or the word
 * cancelled. ExchangeAccount.await takes the results in turn, so the save has finished before the
 * load begins.
 */
package com.eldaren.email.eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldaren.email.StartApp;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.session.SyncState;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.eas.EasServerStandIn;

/**
 * Out-of-office (job 47): the auto reply that the vacation screen's presenter saves through the
 * Exchange account (RemoteFolder.save, EasSettingsJob, Settings command) is read back by load.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OutOfOfficeTest {
    @Test
    public void autoReplyIsStoredAndReadBackThroughTheSettingsCommand() throws Exception {
        EasServerStandIn server = new EasServerStandIn(StartApp.USER, StartApp.PASSWORD);
        server.start();
        try {
            StartApp app = new StartApp();
            app.start();
            ExchangeAccount.setUp(app, server, StartApp.PASSWORD);
            Folder.RemoteFolder account = (Folder.RemoteFolder) ExchangeAccount.account();
            // One queue serves both calls; the save's result is taken before load is called, so
            // the second await can only get the load's outcome.
            final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
            Folder.RemoteFolder.RemoteFolderCallback callback = new Folder.RemoteFolder.RemoteFolderCallback() {
                @Override
                public void onCancel() {
                    results.add("cancelled");
                }

                @Override
                public void onSuccess(SyncState syncState) {
                    results.add(syncState);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    results.add(throwable);
                }
            };
            // Status 1 and an INTERNAL item holding true and the message make up the state that
            // load must give back.
            SyncState oof = new SyncState();
            oof.setSyncStatus(1);
            oof.putStatus(SyncState.SourceType.INTERNAL, new SyncState.ItemState(true, "Away until Monday"));
            account.save(oof, callback);
            Object saved = ExchangeAccount.await(results);
            // On failure, String.valueOf shows the queued Throwable or the word cancelled in the
            // assertion message.
            assertTrue(String.valueOf(saved), saved instanceof SyncState);

            account.load(false, callback);
            Object loaded = ExchangeAccount.await(results);
            assertTrue(String.valueOf(loaded), loaded instanceof SyncState);
            assertEquals(1, ((SyncState) loaded).getSyncStatus());
            // The INTERNAL entry must come back with the same text it was saved with.
            assertEquals("Away until Monday",
                    ((SyncState) loaded).getStatuses().get(SyncState.SourceType.INTERNAL).getMessage());
        } finally {
            server.stop();
        }
    }
}

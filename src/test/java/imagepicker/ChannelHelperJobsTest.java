/*
 * Exercises ChannelHelper through its many constructor forms, each tied to a different
 * collaborator: a message channel with a handler, a queue of sent configurations, a database
 * result, a request callback with a Handler, a releasable resource, and a TextView's classifier.
 * Each test records what reaches the callbacks in the calls list and compares the list with the
 * expected sequence.
 */
package imagepicker;

import static example.ResizeExample.UTF8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.textclassifier.TextClassificationManager;
import android.view.textclassifier.TextClassifier;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import messages.MessageChannel;
import plugins.OperationResult;
import plugins.SentConfiguration;
import requests.RequestCallback;
import results.RequestResult;
import state.SharedState;
import tasks.Releasable;

@RunWith(RobolectricTestRunner.class)
public class ChannelHelperJobsTest {

    /**
     * JUnit creates a new instance for each test, so the list starts empty in every test.
     */
    private final List<Object> calls = new ArrayList<>();

    @Test
    public void answersAChannelMessageAndRepliesNullOnFailure() {
        MessageChannel channel = new MessageChannel("greetings", UTF8);
        // The reply arrives as an encoded ByteBuffer; the callback decodes it back to "hello
        // world".
        new ChannelHelper(channel, (message, reply) -> reply.reply("hello " + message))
            .onMessage(UTF8.encodeMessage("world"), reply -> calls.add(UTF8.decodeMessage((ByteBuffer) reply)));
        assertEquals(List.of("hello world"), calls);

        calls.clear();
        // A throwing handler must not propagate. The test expects exactly one null reply and a log
        // entry under a tag built from the channel name.
        new ChannelHelper(channel, (message, reply) -> { throw new IllegalStateException("broken"); })
            .onMessage(UTF8.encodeMessage("world"), calls::add);
        assertEquals(1, calls.size());
        assertNull(calls.get(0));
        assertEquals("Failed to handle message", ShadowLog.getLogsForTag("BasicMessageChannel#greetings").get(0).msg);
    }

    @Test
    public void acknowledgingAConfigurationRemovesOnlyThatOne() {
        SharedState state = new SharedState();
        SentConfiguration first = new SentConfiguration(1);
        SentConfiguration second = new SentConfiguration(2);
        state.queue.add(first);
        state.queue.add(second);

        // A helper built around the first configuration should remove only that entry on reply and
        // leave the second in the queue.
        new ChannelHelper(first, 13, state).reply(null);

        assertEquals(List.of(second), new ArrayList<>(state.queue));
    }

    @Test
    public void forwardsDatabaseResults() {
        OperationResult result = new OperationResult() {
            @Override
            public void success(Object value) {
                calls.add(value);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                calls.add(List.of(errorCode, errorMessage, errorDetails));
            }
        };
        ChannelHelper helper = new ChannelHelper(result, 0, null);
        HashMap<String, String> data = new HashMap<>();

        // Success passes the value through. error(table, data) should become error("sqlite_error",
        // table, data).
        helper.success(7);
        helper.error("users", data);

        assertEquals(List.of(7, List.of("sqlite_error", "users", data)), calls);
    }

    @Test
    public void postsRequestResultsOnTheHandlersLooper() {
        RequestCallback callback = new RequestCallback() {
            @Override
            public void onSuccess(Object value) {
                calls.add(value);
            }

            @Override
            public void onFailure(int status) {
                calls.add("failed " + status);
            }
        };
        ChannelHelper helper = new ChannelHelper(callback, 0, new Handler(Looper.getMainLooper()));

        helper.postResult(new RequestResult(0, "done"));
        helper.postResult(new RequestResult(3, "ignored"));
        // Nothing is delivered yet, because results are posted to the looper rather than called
        // inline.
        assertTrue(calls.isEmpty());

        // Idling the main looper runs the posted tasks in posting order. Status 0 goes to
        // onSuccess, and status 3 goes to onFailure with its value dropped.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("done", "failed 3"), calls);
    }

    @Test
    public void releasesTheResource() {
        // The cast selects the Releasable constructor for the lambda.
        new ChannelHelper((Releasable) () -> calls.add("released"), 0, null).release();

        assertEquals(List.of("released"), calls);
    }

    @Test
    public void findsTheTextClassifier() {
        Context context = RuntimeEnvironment.getApplication();
        TextClassifier system = new TextClassifier() { };
        // A TextView with no explicit classifier should find the one registered with the system
        // service.
        context.getSystemService(TextClassificationManager.class).setTextClassifier(system);
        ChannelHelper helper = new ChannelHelper(new TextView(context));
        assertSame(system, helper.getTextClassifier());

        TextClassifier explicit = new TextClassifier() { };
        // A classifier set directly in holder takes precedence over the system lookup.
        helper.holder = explicit;
        assertSame(explicit, helper.getTextClassifier());

        // Hiding the classification service should make the helper fall back to
        // TextClassifier.NO_OP.
        Context withoutService = new ContextWrapper(context) {
            @Override
            public Object getSystemService(String name) {
                return Context.TEXT_CLASSIFICATION_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        };
        assertSame(TextClassifier.NO_OP, new ChannelHelper(new TextView(withoutService)).getTextClassifier());
    }
}

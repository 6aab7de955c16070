package com.fennelia;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Reads what the stand-ins logged, and waits for the work the plugins hand to other threads. */
public final class TestSupport {

	private TestSupport() {
	}

	/** The messages logged under a tag, such as what reached Unity under "Unity". */
	public static List<String> logged(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	public static List<String> unityMessages() {
		return logged("Unity");
	}

	/** Waits for the AsyncTasks started so far, then runs what they posted to the main thread. */
	public static void finishAsyncTasks() throws Exception {
		FutureTask<Void> marker = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(marker);
		marker.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}
}

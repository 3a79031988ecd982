/*
 * Drives AudioCacheService end to end under Robolectric. setUp starts a local HttpServer that
 * serves the same 100000 bytes for any path, plus a ServiceHost that starts the service and
 * collects its broadcasts. Each test acts through the service API or intents and waits on
 * broadcast actions with host.await, so its assertions run after the asynchronous workers finish.
 * Paths starting with /slow hold the body after its first 1000 bytes until the release latch
 * opens, which lets cancel tests catch a running download.
 */
package com.allebex.palapa;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import static com.allebex.palapa.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Filled with 7 and ending in 42, so a truncated or misordered copy fails the byte comparison.
	 */
	private static final byte[] AUDIO = new byte[100000];
	/**
	 * A count of 1 means a single countDown frees every blocked slow response; tearDown counts
	 * down too, so no server thread stays stuck.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private ServiceHost host;
	private AudioCacheService service;
	
	@Before
	public void setUp() throws Exception
	{
		Arrays.fill(AUDIO, (byte)7);
		AUDIO[AUDIO.length - 1] = 42;
		// Port 0 asks for any free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread pool keeps a blocked slow response from stalling the other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange ->
		{
			String path = exchange.getRequestURI().getPath();
			// Paths ending in .html are answered as text/html with a charset parameter, which the
			// download rejects, as emptyUriAndHtmlAnswerFail checks.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// Declares the full length up front, so the client gets a content length even though
			// the body is written in two parts.
			exchange.sendResponseHeaders(200, AUDIO.length);
			OutputStream body = exchange.getResponseBody();
			body.write(AUDIO, 0, 1000);
			// The flush delivers the headers and the first 1000 bytes, so the service reports
			// DOWNLOADING before a slow path blocks.
			body.flush();
			if(path.startsWith("/slow"))
			{
				try
				{
					release.await();
				}
				catch(InterruptedException exception)
				{
				}
			}
			body.write(AUDIO, 1000, AUDIO.length - 1000);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		host = new ServiceHost();
		service = host.start();
	}
	
	@After
	public void tearDown()
	{
		release.countDown();
		server.stop(0);
		// Destroying the service here keeps its receivers and workers out of the next test.
		host.services.get(AudioCacheService.class.getName()).destroy();
	}
	
	private String download(String name)
	{
		String uri = base + name;
		assertTrue(service.download(uri));
		// The DOWNLOADED broadcast is checked to belong to this URI, not to an earlier request.
		assertEquals(uri, host.await(ACTION_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
		return uri;
	}
	
	private List<String> statuses()
	{
		List<String> statuses = new ArrayList<String>();
		// Keeps the order in which the host recorded the broadcasts, so tests can compare exact
		// status sequences.
		for(Intent intent : host.broadcasts)
		{
			if(ACTION_STATUS_CHANGE.equals(intent.getAction()))
			{
				statuses.add(intent.getStringExtra(EXTRA_STATUS));
			}
		}
		return statuses;
	}
	
	@Test
	public void startCreatesChannelAndBindingHandsOutService()
	{
		// Binding hands out the same instance that start returned.
		assertSame(host.services.get(AudioCacheService.class.getName()).get(), service);
		NotificationManager notifications = (NotificationManager)host.application.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(notifications.getNotificationChannel(AUDIO_CACHE_NOTIFICATION_CHANNEL_ID));
	}
	
	@Test
	public void downloadFetchesIntoCacheAndQueriesFindIt() throws Exception
	{
		PendingIntent autoplay = PendingIntent.getBroadcast(host.application, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		String uri = base + "music/song.mp3";
		host.send(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, autoplay));
		assertEquals(uri, host.await(ACTION_DOWNLOADING).getStringExtra(EXTRA_FROM_URI));
		assertEquals(uri, host.await(ACTION_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
		// One download produces exactly three status changes, with no repeats.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
		assertTrue(service.containsItem(uri));
		assertTrue(service.isCached(uri));
		assertEquals("song.mp3", service.getItemName(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).getStatus());
		// The file lands in the cache directory under the URI's last path segment, which
		// createFileName gives when no other item holds that name.
		assertEquals(new File(service.getCachePath(), "song.mp3").getPath(), service.getFilePath(uri));
		// After DOWNLOADED, the autoplay PendingIntent is sent, and it shows up as the first
		// app-wide broadcast with the action "autoplay".
		assertEquals("autoplay", shadowOf(host.application).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(service).isForegroundStopped());
	}
	
	@Test
	public void emptyUriAndHtmlAnswerFail()
	{
		// An empty URI is refused at once and never puts the service in the foreground.
		assertFalse(service.download(""));
		assertNull(shadowOf(service).getLastForegroundNotification());
		String uri = base + "page.html";
		assertTrue(service.download(uri));
		Intent error = host.await(ACTION_ERROR);
		assertEquals(uri, error.getStringExtra(EXTRA_FILE));
		// The error message carries the rejected content type from the downloader's exception.
		assertTrue(error.getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
		assertEquals(CacheItem.Status.ERROR, service.getItem(uri).getStatus());
		// The rejected download leaves no file at its planned path.
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}
	
	@Test
	public void downloadOfCachedUriIsAlreadyInCache()
	{
		String uri = download("again.mp3");
		// A second request for a URI that is already cached is answered with ALREADY_IN_CACHE
		// instead of a new fetch.
		assertTrue(service.download(uri));
		host.runStarted();
		assertEquals(uri, host.await(ACTION_ALREADY_IN_CACHE).getStringExtra(EXTRA_FROM_URI));
		assertTrue(shadowOf(service).isForegroundStopped());
	}
	
	@Test
	public void cancelStopsRunningDownload()
	{
		// "slow.mp3" matches the /slow prefix, so the body stalls after 1000 bytes while the
		// service is already DOWNLOADING. The cancel lands while the worker is blocked; only when
		// release opens does the read loop see it, and the download ends as CANCELLED with the
		// partial file deleted.
		String uri = base + "slow.mp3";
		assertTrue(service.download(uri));
		host.await(ACTION_DOWNLOADING);
		service.cancelDownload(uri);
		host.runStarted();
		release.countDown();
		host.runUntil(() -> service.getItem(uri).getStatus() == CacheItem.Status.CANCELLED);
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}
	
	@Test
	public void cancelAfterSwitchingFilesReleasesForeground()
	{
		// Switching to a file that does not exist yet produces an ERROR from the failed load;
		// awaiting it keeps it apart from later broadcasts.
		service.setCurrentFile("cancel-a");
		host.await(ACTION_ERROR);
		String uri = base + "slow-switched.mp3";
		assertTrue(service.download(uri));
		host.await(ACTION_DOWNLOADING);
		service.cancelDownload(uri);
		// The file switch comes after the cancel but before the download ends; the test passes
		// only if the foreground is still released.
		service.setCurrentFile("cancel-b");
		host.runStarted();
		release.countDown();
		host.runUntil(() -> shadowOf(service).isForegroundStopped());
	}
	
	@Test
	public void deleteRemovesFile()
	{
		String uri = download("gone.mp3");
		File file = new File(service.getFilePath(uri));
		host.send(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, uri));
		assertEquals(file.getPath(), host.await(ACTION_DELETED).getStringExtra(EXTRA_TO_PATH));
		assertFalse(file.exists());
		assertFalse(service.isCached(uri));
	}
	
	@Test
	public void mapPastCapacityEvictsLeastRecentlyUsed()
	{
		// Registers a map with capacity 2 under "evict" before switching to it. After first and
		// second, the third download makes size 3 > 2; first is the least recently accessed and
		// downloaded, so its file is deleted and DELETED is broadcast.
		putCache("evict", new AudioCacheMap(2, null));
		service.setCurrentFile("evict");
		String first = download("first.mp3");
		File firstFile = new File(service.getCachePath(), "first.mp3");
		download("second.mp3");
		download("third.mp3");
		Intent deleted = host.await(ACTION_DELETED);
		assertEquals(first, deleted.getStringExtra(EXTRA_FROM_URI));
		assertEquals(firstFile.getPath(), deleted.getStringExtra(EXTRA_TO_PATH));
		assertFalse(firstFile.exists());
		assertFalse(service.containsItem(first));
	}
	
	@Test
	public void setItemStateBroadcastsAndReachesListener()
	{
		List<String> heard = new ArrayList<String>();
		service.setStatusListener((fromUri, status) -> heard.add(fromUri + " " + status));
		// The direct call and the ACTION_SET_ITEM intent both reach the listener and broadcast a
		// status; the intent is handled asynchronously, hence runUntil.
		service.setItemProgressStatus("a.mp3", 40, CacheItem.Status.DOWNLOADING);
		host.send(new Intent(ACTION_SET_ITEM).putExtra(EXTRA_FROM_URI, "a.mp3").putExtra(EXTRA_STATUS, "ERROR"));
		host.runUntil(() -> statuses().size() == 2);
		assertEquals(Arrays.asList("a.mp3 DOWNLOADING", "a.mp3 ERROR"), heard);
		assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), statuses());
		assertEquals(40, service.getItem("a.mp3").getProgress());
	}
	
	@Test
	public void saveOnlyIfChangedThenLoadInNewService() throws Exception
	{
		service.setCurrentFile("saved");
		host.await(ACTION_ERROR);
		String uri = download("kept.mp3");
		String path = service.getFilePath(uri);
		Thread.sleep(2);
		// The status change on its own triggers a save of the current file, which the next line
		// waits for.
		service.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
		assertEquals("saved", host.await(ACTION_SAVED).getStringExtra(EXTRA_FILENAME));
		// An explicit EXTRA_FILENAME writes the current map under a different name.
		host.send(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "saved-copy"));
		assertEquals("saved-copy", host.await(ACTION_SAVED).getStringExtra(EXTRA_FILENAME));
		Intent save = new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_ONLY_IF_CHANGED, true);
		// The first only-if-changed save still writes "saved"; the repeat finds nothing changed
		// and starts no service, which peekNextStartedService confirms.
		host.send(save);
		assertEquals("saved", host.await(ACTION_SAVED).getStringExtra(EXTRA_FILENAME));
		host.send(save);
		assertNull(shadowOf(host.application).peekNextStartedService());
		host.services.get(AudioCacheService.class.getName()).destroy();
		// Clearing the registration forces the new service to read "saved" through the loader.
		putCache("saved", null);
		host = new ServiceHost();
		service = host.start();
		service.setCurrentFile("saved");
		assertEquals("saved", host.await(ACTION_LOADED).getStringExtra(EXTRA_FILENAME));
		assertTrue(service.isCached(uri));
		// The path survives the reload because read restores the stored directory along with the
		// items.
		assertEquals(path, service.getFilePath(uri));
	}
	
	@Test
	public void loadOfMissingFileBroadcastsError()
	{
		// Loading a file that does not exist is reported as a plain ERROR broadcast.
		host.send(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "missing"));
		host.await(ACTION_ERROR);
	}
	
	@Test
	public void switchingFilesSavesAndBringsItemsBack()
	{
		service.setCurrentFile("switch-a");
		host.await(ACTION_ERROR);
		String uri = download("one.mp3");
		// Switching away saves switch-a, and the load of the new file then fails as not found.
		// Switching back restores the item with no wait, so the old map is available without a new
		// load.
		service.setCurrentFile("switch-b");
		assertEquals("switch-a", host.await(ACTION_SAVED).getStringExtra(EXTRA_FILENAME));
		host.await(ACTION_ERROR);
		assertFalse(service.containsItem(uri));
		service.setCurrentFile("switch-a");
		assertTrue(service.isCached(uri));
	}
	
	@Test
	public void mergeAndDeleteFoldsOtherFileInOnce()
	{
		service.setCurrentFile("merge-other");
		host.await(ACTION_ERROR);
		String uri = download("merged.mp3");
		service.setCurrentFile("merge-main");
		host.await(ACTION_SAVED);
		host.await(ACTION_ERROR);
		// The first call loads merge-other, folds its items in and deletes the file; the second
		// call, for the now-missing file, starts no service.
		service.mergeAndDelete("merge-other");
		assertEquals("merge-other", host.await(ACTION_LOADED).getStringExtra(EXTRA_FILENAME));
		assertTrue(service.isCached(uri));
		host.runUntil(() -> !host.application.getFileStreamPath("merge-other").exists());
		service.mergeAndDelete("merge-other");
		assertNull(shadowOf(host.application).peekNextStartedService());
	}
	
	@Test
	public void lateDownloadIsRecordedInItsOwnFile() throws Exception
	{
		service.setCurrentFile("late-a");
		host.await(ACTION_ERROR);
		String uri = base + "late.mp3";
		assertTrue(service.download(uri));
		// Switching while the download runs sends its completion to the updater, which writes
		// late-a; the current map does not gain the item.
		service.setCurrentFile("late-b");
		assertEquals(uri, host.await(ACTION_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
		assertFalse(service.containsItem(uri));
		// Reading the file directly into a fresh map shows that the item was recorded there.
		AudioCacheMap saved = new AudioCacheMap(defaultCapacity(), null);
		saved.read(host.application.openFileInput("late-a"));
		assertTrue(saved.isCached(uri));
		assertTrue(shadowOf(service).isForegroundStopped());
	}
	
	@Test
	public void destroyUnregistersAndSavesUnsavedChanges()
	{
		service.setCurrentFile("stopped");
		host.await(ACTION_ERROR);
		// An unsaved change is still written when the service is destroyed.
		service.setItemStatus("b.mp3", CacheItem.Status.READY);
		host.services.get(AudioCacheService.class.getName()).destroy();
		host.runUntil(() -> host.application.getFileStreamPath("stopped").exists());
		LocalBroadcastManager.getInstance(host.application).sendBroadcast(new Intent(LOADER_LOADED).addCategory(CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, "stopped"));
		// Idling the main looper gives any receiver that is still registered the chance to run;
		// none does, so no ACTION_LOADED appears.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(host.find(ACTION_LOADED));
	}
}

/*
 * onStartCommand runs on the main thread for every start and records cancel times per URI, so a
 * cancel is seen while the worker is busy. Requests without an action are handled one at a time by
 * download, which checks for a cancel before connecting, before every read and after the copy. A
 * download broadcasts DOWNLOADING once the response passes its checks, PROGRESS at most every 250
 * ms, then one final result. Any outcome other than DOWNLOADED deletes the target file.
 */
package com.allebex.palapa;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.allebex.palapa.AudioCacheService.*;

/**
 * Downloads one URI a request, one request after another on a worker thread, and reports each
 * step by local broadcast. ACTION_CANCEL is recorded at once: a queued or running download of
 * that URI requested before the cancel stops and leaves no file. The service stops itself when
 * no request is left.
 */
public class FileDownloader extends IntentService
{
	/**
	 * Minimum milliseconds between two PROGRESS broadcasts.
	 */
	private static final long PROGRESS_INTERVAL = 250;
	/**
	 * Written on the main thread and read on the worker thread, hence concurrent; a later cancel
	 * for the same URI replaces the earlier time.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
	
	public FileDownloader()
	{
		super(FileDownloader.class.getSimpleName());
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Recorded here because onHandleIntent could be busy with the very download being
		// cancelled; the cancel intent itself is still queued and then skipped by onHandleIntent
		// because it has an action.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null && intent.getAction() == null)
		{
			download(intent);
		}
	}
	
	private boolean isCancelled(Intent request)
	{
		Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
		// A request stamped 100 is cancelled by a cancel stamped 100 or later, but a request
		// stamped 150 after a cancel at 120 runs, so downloading again after a cancel works. A
		// request with no timestamp reads 0 and is cancelled by any earlier cancel of its URI.
		return cancelTime != null && request.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime;
	}
	
	private Intent result(String action, Intent request)
	{
		Intent intent = new Intent(action);
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
		intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
		intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		return intent;
	}
	
	private void download(Intent request)
	{
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		File file = new File(request.getStringExtra(EXTRA_TO_PATH));
		// Starting as CANCELLED means a request cancelled before connecting never touches the
		// network and still gets a result.
		String action = DOWNLOADER_CANCELLED;
		String errorMessage = null;
		HttpURLConnection connection = null;
		try
		{
			if(!isCancelled(request))
			{
				connection = (HttpURLConnection)new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
				connection.setRequestProperty("Accept", request.getStringExtra(EXTRA_ACCEPT_HEADER));
				int code = connection.getResponseCode();
				// Any status outside 2xx becomes an IOException, for example "HTTP 404 " followed
				// by the server's message, and so ends as ERROR.
				if(code < 200 || code > 299)
				{
					throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
				}
				String contentType = connection.getContentType();
				ArrayList<String> unacceptableMimeTypes = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
				// Only the part before ';' is compared, so "text/html; charset=utf-8" matches
				// "text/html"; the comparison is case-sensitive.
				if(contentType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(contentType.split(";")[0].trim()))
				{
					throw new IOException("Unacceptable content type " + contentType);
				}
				broadcastManager.sendBroadcast(result(DOWNLOADER_DOWNLOADING, request));
				// This is -1 when the server sends no length, and it is passed on unchanged in
				// PROGRESS.
				long totalBytes = connection.getContentLengthLong();
				long progressBytes = 0;
				long progressTime = System.currentTimeMillis();
				InputStream input = connection.getInputStream();
				OutputStream output = new FileOutputStream(file);
				try
				{
					byte[] buffer = new byte[8192];
					int count;
					// The cancel check comes before each read, so after a cancel no further bytes
					// are read; a read already blocked finishes first.
					while(!isCancelled(request) && (count = input.read(buffer)) >= 0)
					{
						output.write(buffer, 0, count);
						progressBytes += count;
						// With 250 ms throttling, the last chunks may produce no PROGRESS
						// broadcast, so receivers learn of completion only from the final result.
						if(System.currentTimeMillis() - progressTime >= PROGRESS_INTERVAL)
						{
							progressTime = System.currentTimeMillis();
							Intent progress = result(DOWNLOADER_PROGRESS, request);
							progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
							progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
							broadcastManager.sendBroadcast(progress);
						}
					}
				}
				finally
				{
					output.close();
					input.close();
				}
				// A cancel that arrives after the last read still wins, and the complete file is
				// deleted below.
				if(!isCancelled(request))
				{
					action = DOWNLOADER_DOWNLOADED;
				}
			}
		}
		catch(IOException exception)
		{
			// Once the request is cancelled, any exception, such as one caused by the cut-short
			// read, is reported as CANCELLED rather than ERROR.
			if(!isCancelled(request))
			{
				action = DOWNLOADER_ERROR;
				errorMessage = exception.toString();
			}
		}
		finally
		{
			if(connection != null)
			{
				connection.disconnect();
			}
		}
		Intent result = result(action, request);
		if(DOWNLOADER_DOWNLOADED.equals(action))
		{
			result.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
			result.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable)request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		}
		else
		{
			// Runs for CANCELLED and ERROR, so no partial or rejected file is left behind;
			// errorMessage stays null for cancellations.
			file.delete();
			result.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		}
		broadcastManager.sendBroadcast(result);
	}
}

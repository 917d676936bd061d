package net.rendavo.dourous.alialqarni;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification or alarm sound: copies it into the public
 * folder for that kind of sound, adds it to the MediaStore and sets it as the default. Answers
 * with a RINGTONE_SET or ERROR local broadcast. The screens have checked storage, permissions,
 * that the track is no live stream and, for a ringtone, that there is a phone.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "net.rendavo.dourous.alialqarni.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Without an extra the track becomes the ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		boolean done = false;
		try
		{
			File file = copyToPublicFolder(item, folder, type);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			// The insert gives null on failure, which is answered with ERROR.
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			if (uri != null)
			{
				// Needs permission to write settings; the SecurityException otherwise is caught
				// below and answered with ERROR.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				done = true;
			}
		}
		catch (IOException | RuntimeException e)
		{
			// Also catches a missing item; a file already copied stays in the public folder.
			done = false;
		}
		// Carries no extras, so a receiver cannot tell which track the answer is for.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR")));
	}

	private File copyToPublicFolder(AudioItem item, String folder, int type) throws IOException
	{
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_RINGTONES;
		// Named after the URI's last path segment, so a track with the same file name overwrites
		// an earlier copy.
		File target = new File(Environment.getExternalStoragePublicDirectory(directory),
				Uri.parse(item.uri).getLastPathSegment());
		// The result of mkdirs is not checked; a missing folder surfaces as an IOException when
		// the file is opened.
		target.getParentFile().mkdirs();
		InputStream in;
		// Asset path: folder "lectures" and uri "a.mp3" give "lectures/a.mp3"; without a folder
		// the uri alone.
		if (item.isAsset())
			in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		else if (item.isLocalFile())
			in = new java.io.FileInputStream(Uri.parse(item.uri).getPath());
		else
			in = new URL(item.uri).openStream();
		try
		{
			// Opened inside the try, so the input is closed even when the target cannot be
			// created.
			OutputStream out = new FileOutputStream(target);
			try
			{
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
		return target;
	}
}

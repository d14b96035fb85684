package com.cydaren.livewidget;

import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes one of the raw sound clips the phone's ringtone or SMS sound.
 */
public class RingtoneSettings {

	/**
	 * Index i holds the file name of the raw clip sound_{i+1}.
	 */
	String[] melodies;

	public void initMelodies(String[] fileNames) {
		melodies = fileNames;
	}

	/**
	 * Type 0 sets the ringtone, 1 the SMS (notification) sound. The clip is copied to the shared
	 * Ringtones or Notifications folder, added to the media store and made the default.
	 */
	public void setRingtone(Context context, int soundClipIndex, int type) {
		boolean ringtone = type == 0;
		File folder = Environment.getExternalStoragePublicDirectory(
				ringtone ? Environment.DIRECTORY_RINGTONES : Environment.DIRECTORY_NOTIFICATIONS);
		folder.mkdirs();
		File file = new File(folder, melodies[soundClipIndex]);
		try {
			InputStream in = context.getResources().openRawResource(MainActivity.sound_ClipsResIds[soundClipIndex]);
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
			in.close();
			out.close();
		} catch (IOException e) {
			return;
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtone);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, !ringtone);
		Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		// Without a media store entry the current default stays; a null Uri would silence it.
		if (uri == null) return;
		RingtoneManager.setActualDefaultRingtoneUri(context,
				ringtone ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION, uri);
	}
}

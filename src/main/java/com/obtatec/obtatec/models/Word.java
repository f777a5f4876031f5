/*
 * Tracks each word's speech audio file under the app's external "speechfiles" directory and keeps
 * the hasSpeechFile column in step with the disk. speechFilePath checks the file and corrects the
 * flag. DownloadSound fetches a missing file from the server into memory, writes it after first
 * creating a .nomedia marker, and then sets the flag. Both rely on TabsMainActivity.tma being set,
 * and most errors are caught and logged or ignored rather than thrown.
 */
package com.obtatec.obtatec.models;

import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.obtatec.obtatec.HttpHandler;
import com.obtatec.obtatec.TabsMainActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

@Table(name = "Word")
public class Word extends Model {

	@Column(name = "WordId")
	public int wordId;

	@Column(name = "HasSpeechFile")
	public boolean hasSpeechFile;

	@Column(name = "SpeechFilename")
	public String speechFilename;

	/**
	 * Returns null when the file is absent or resolves outside the directory, or when the activity
	 * or storage root is null. In the null-pointer case the flag is left as it was.
	 */
	public String speechFilePath() {
		String result = null;

		try {
			File root = TabsMainActivity.tma.getExternalFilesDir(null);

			File dir = new File(root.getAbsolutePath() + "/" + "speechfiles");
			File file = new File(dir, this.speechFilename);
			if (isInDirectory(dir, file) && file.exists()) {
				result = file.getPath();
				// Saving only when the flag changes avoids a database write on every lookup.
				if (!this.hasSpeechFile) {
					this.hasSpeechFile = true;
					this.save();
				}
			} else {
				if (this.hasSpeechFile) {
					this.hasSpeechFile = false;
					this.save();
				}
			}
		} catch (NullPointerException e) {

		}

		return result;
	}

	public void DownloadSound() {
		try {
			URL url;

			File root = TabsMainActivity.tma.getExternalFilesDir(null);

			File dir = new File(root.getAbsolutePath() + "/" + "speechfiles");

			if (!dir.exists()) {
				dir.mkdirs();
			}

			url = new URL(HttpHandler.serverUrl("http://app-server.example/sounds/" + this.speechFilename));
			File file = new File(dir, this.speechFilename);

			if (!isInDirectory(dir, file)) {
				Log.d("DownloadManager", "Error: " + wordId + " - " + speechFilename);
				return;
			}

			// A call for a word whose file already exists does nothing.
			if (!file.exists()) {
		        // The marker is made before the download so Android media scanning skips the
		        // folder.
		        createNoMediaFile();
				URLConnection ucon = url.openConnection();
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				// 5000 is only the starting capacity, and the buffer grows for larger files.
				ByteArrayBuffer baf = new ByteArrayBuffer(5000);
				int current = 0;

				try {
					// Reads one byte per call; the BufferedInputStream keeps this from becoming
					// one stream read per byte.
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}
				} finally {
					bis.close();
				}

				// The file is created only after the whole body has been read, so a failure while
				// reading leaves no file behind; one while writing deletes the part written.
				FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(baf.toByteArray());
					fos.flush();
					fos.close();
				} catch (IOException e) {
					file.delete();
					fos.close();
					throw e;
				}
				// The flag is saved only after the whole file has been written.
				if (!this.hasSpeechFile) {
					this.hasSpeechFile = true;
					this.save();
				}
			}
		} catch (IOException e) {
			Log.d("DownloadManager", "Error: " + wordId + " - " + e);

		} catch (NullPointerException e) {
			Log.d("DownloadManager",
					"Error: " + wordId + " - " + speechFilename + " - " + e);
		} catch (IllegalStateException e) {
            Log.d("DownloadManager", "Error: " + wordId + " - " + e);
        }
	}

    private static boolean isInDirectory(File dir, File file) {
        try {
            // Canonical paths resolve ".." and symlinks. The added separator stops a sibling such
            // as "speechfiles2" from passing the prefix check.
            return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Failures are swallowed here, so the download still goes ahead when the marker cannot be
     * made.
     */
    private void createNoMediaFile() {
        try {
            File root = TabsMainActivity.tma.getExternalFilesDir(null);

            File dir = new File(root.getAbsolutePath() + "/" + "speechfiles");

            if (!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(dir, ".nomedia");

            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {

        } catch (IllegalStateException e) {

        }

    }
}

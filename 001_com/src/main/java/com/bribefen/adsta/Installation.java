/*
 * Gives the installation a random UUID text that is stored in the app's files dir on the first
 * call and read back on every later call.
 */
package com.bribefen.adsta;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * A stable id for this installation of the app, written once to a file of the app.
 */
public class Installation {
	private static final String INSTALLATION = "INSTALLATION";

	/**
	 * Synchronized so that two first calls can't each write their own UUID; an I/O failure is
	 * thrown to the caller.
	 */
	public static synchronized String id(Context context) throws Exception {
		File installation = new File(context.getFilesDir(), INSTALLATION);
		if (!installation.exists()) {
			Files.write(installation.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
		}
		return new String(Files.readAllBytes(installation.toPath()), StandardCharsets.UTF_8);
	}
}

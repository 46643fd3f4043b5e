/*
 * Runs the example activity under Robolectric against a scripted Wi-Fi scan and records what it
 * shows and logs. The scan file's lines become the WifiManager's scan results, and a Worker
 * service is created with its binder registered for binds to it. The activity is then set up, and
 * the main looper is advanced in 100 ms steps for the given seconds, drawing the window at each
 * step. The last frame and the logged callback lines are written under target/example.
 */
package com.norlavik.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.norlavik.service.Worker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the example app in Robolectric, doing the host's part and no more: Android's Wi-Fi
 * scan results (read from the file named by -Dscan), the Worker service bound as Android binds
 * it, the main looper run for -Dseconds. Leaves target/example/screen.png and callbacks.log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleLauncher {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<ScanResult> scan = new ArrayList<ScanResult>();
		for (String line : Files.readAllLines(new File(System.getProperty("scan")).toPath())) {
			// The split stops at three fields, so the SSID keeps its spaces: "ab:cd:ef:01:02:03
			// -60 Lab Net" gives level -60 and SSID "Lab Net". Blank lines and lines starting with
			// # are skipped, and a level that is not a number ends the run with an exception.
			String[] fields = line.trim().split("\\s+", 3);
			if (fields.length < 2 || fields[0].startsWith("#"))
				continue;
			ScanResult result = new ScanResult();
			result.BSSID = fields[0];
			result.level = Integer.parseInt(fields[1]);
			result.SSID = fields.length > 2 ? fields[2] : "";
			result.frequency = 2412;
			scan.add(result);
		}
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(scan);

		Intent bindIntent = new Intent(app, Worker.class);
		Worker worker = Robolectric.setupService(Worker.class);
		// Registered before the activity is set up, so a bind to Worker made while it starts gets
		// this binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Worker.class), worker.onBind(bindIntent));

		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		View screen = activity.getWindow().getDecorView();
		// Sized after setup, when the decor view has been laid out; every frame is drawn over the
		// same bitmap, so the PNG holds the last one.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "20"));
		while (System.currentTimeMillis() < end) {
			// idleFor moves the looper's clock and runs the messages that fall due, while the
			// sleep gives other threads real time; -Dseconds=5 makes about 50 rounds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// the display: Android draws the views each frame
			screen.draw(new Canvas(bitmap));
			Thread.sleep(100);
		}

		File out = new File("target/example");
		out.mkdirs();
		FileOutputStream png = new FileOutputStream(new File(out, "screen.png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		PrintWriter log = new PrintWriter(new File(out, "callbacks.log"), "UTF-8");
		// These are the lines ExampleActivity.log wrote, in order.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG))
			log.println(item.msg);
		log.close();
	}
}

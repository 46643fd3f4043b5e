package com.norlavik;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Messenger;

import com.norlavik.library.Indoors;
import com.norlavik.library.IndoorsException;
import com.norlavik.library.IndoorsFactory;
import com.norlavik.library.callbacks.IndoorsServiceCallback;
import com.norlavik.model.FeatureEnum;
import com.norlavik.service.ClientSession;
import com.norlavik.service.Worker;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Plays the host's part for the tests: maps from the map tool, the backend stand-in, the bound service. */
public final class Harness {

	public static final int BACKEND_PORT = 8089;
	private static Worker worker;

	/** What a service callback was told, in order. */
	public static final class Calls implements IndoorsServiceCallback {
		public final List<Object> calls = new ArrayList<Object>();

		@Override
		public void connected() {
			calls.add("connected");
		}

		@Override
		public void onError(IndoorsException error) {
			calls.add(error);
		}
	}

	private Harness() {
	}

	/** Writes a map archive with the map tool from the example's description or another one. */
	public static File makeMap(File dir, String name, File description) throws Exception {
		dir.mkdirs();
		File out = new File(dir, name);
		run("python3", "stubs/maptool/maptool.py", description.getPath(), out.getPath());
		return out;
	}

	public static File exampleMap(File dir, String name) throws Exception {
		return makeMap(dir, name, new File("example/map.json"));
	}

	/** Starts the backend stand-in on its default port, serving from dataDir. */
	public static Process startBackend(File dataDir) throws Exception {
		dataDir.mkdirs();
		Process process = new ProcessBuilder("python3", "stubs/backend/backend.py", String.valueOf(BACKEND_PORT),
				dataDir.getPath()).redirectErrorStream(true).start();
		// The first line names the address once it listens.
		new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		return process;
	}

	private static void run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).inheritIO().start();
		assertTrue(String.join(" ", command), process.waitFor() == 0);
	}

	/** Creates the Worker and binds it as Android would. */
	public static Worker startWorker() {
		Application app = RuntimeEnvironment.getApplication();
		worker = Robolectric.setupService(Worker.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Worker.class),
				worker.onBind(new Intent(app, Worker.class)));
		return worker;
	}

	/**
	 * Builds and binds the Indoors through the factory. With features, the test begins behind the
	 * licence check: it puts the client's session into Worker.clients, as a granted licence would.
	 */
	public static Indoors connect(IndoorsServiceCallback callback, EnumSet<FeatureEnum> features) throws Exception {
		Indoors indoors = new IndoorsFactory.Builder().setContext(RuntimeEnvironment.getApplication())
				.setApiKey("test-key").setServiceCallback(callback).build();
		if (features != null)
			admit(indoors, features);
		return indoors;
	}

	/** Puts the client's session with these features into Worker.clients, as a granted licence would. */
	public static void admit(Indoors indoors, EnumSet<FeatureEnum> features) throws Exception {
		Field field = Indoors.class.getDeclaredField("clientMessenger");
		field.setAccessible(true);
		Messenger messenger = (Messenger) field.get(indoors);
		ClientSession session = new ClientSession(messenger, "test-key");
		session.setFeatures(features);
		Worker.clients.put(messenger, session);
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	/** The pushes that the backend stand-in recorded in dataDir, in order. */
	public static List<JsonNode> pushes(File dataDir) throws Exception {
		List<JsonNode> result = new ArrayList<JsonNode>();
		File file = new File(dataDir, "pushes.jsonl");
		if (file.exists())
			for (String line : Files.readAllLines(file.toPath()))
				result.add(new ObjectMapper().readTree(line));
		return result;
	}

	/**
	 * Ends what a test started: the backend stand-in if any, the client, the sessions and the
	 * Worker, whose Wi-Fi scans would otherwise go on into the next test.
	 */
	public static void release(Process backend) throws InterruptedException {
		if (worker != null)
			worker.onDestroy();
		worker = null;
		if (backend != null) {
			backend.destroy();
			backend.waitFor();
		}
		IndoorsFactory.releaseInstance();
		Worker.clients.clear();
	}
}

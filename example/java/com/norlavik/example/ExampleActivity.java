/*
 * Shows the indoor map surface with a log strip over its bottom edge, and follows the service
 * through its callbacks. onCreate hands the surface fragment a builder that has this activity as
 * both service callback and user interaction listener. connected then asks for the imported
 * buildings, and setImportedBuildings starts locating the first of them. The later location
 * callbacks only report, each through log, which keeps the strip at the last six lines.
 */
package com.norlavik.example;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norlavik.library.IndoorsException;
import com.norlavik.library.IndoorsFactory;
import com.norlavik.library.IndoorsLocationListener;
import com.norlavik.library.LocalizationParameters;
import com.norlavik.library.callbacks.ImportedBuildingCallback;
import com.norlavik.library.callbacks.IndoorsServiceCallback;
import com.norlavik.library.model.Building;
import com.norlavik.shared.Coordinate;
import com.norlavik.surface.library.IndoorsSurfaceFactory;
import com.norlavik.surface.library.IndoorsSurfaceFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The example app: shows the map surface, lists the imported buildings (its map in assets/maps)
 * once connected, locates the first and shows the position. Every callback is logged, the last
 * six are shown.
 */
public class ExampleActivity extends FragmentActivity implements IndoorsServiceCallback, IndoorsLocationListener, ImportedBuildingCallback {
	/**
	 * Package-private so that ExampleLauncher can collect the lines logged under this tag into
	 * callbacks.log.
	 */
	static final String TAG = "IndoorsExample";
	private static final String LICENCE_KEY = "example-licence-key";

	private TextView log;
	/**
	 * The lines shown in the strip, oldest first.
	 */
	private final LinkedList<String> lastLines = new LinkedList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout root = new FrameLayout(this);
		FrameLayout map = new FrameLayout(this);
		// The fragment transaction below adds the fragment to a container by id, so the plain
		// FrameLayout needs one.
		map.setId(View.generateViewId());
		root.addView(map);
		log = new TextView(this);
		log.setBackgroundColor(0xCCFFFFFF);
		log.setTextColor(Color.BLACK);
		root.addView(log, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		setContentView(root);

		IndoorsFactory.Builder indoorsBuilder = new IndoorsFactory.Builder().setContext(this).setApiKey(LICENCE_KEY)
				.setServiceCallback(this).setUserInteractionListener(this);
		IndoorsSurfaceFragment fragment = new IndoorsSurfaceFactory.Builder().setContext(this).setIndoorsBuilder(indoorsBuilder).build();
		getSupportFragmentManager().beginTransaction().add(map.getId(), fragment).commit();
	}

	private void log(String line) {
		Log.i(TAG, line);
		lastLines.add(line);
		// The strip's whole text is replaced each time, so log must run on the main thread; with
		// six lines held, a seventh drops the oldest, leaving lines two to seven.
		if (lastLines.size() > 6)
			lastLines.removeFirst();
		log.setText(TextUtils.join("\n", lastLines));
	}

	@Override
	public void connected() {
		log("connected");
		// The answer arrives in setImportedBuildings, as this activity is also the
		// ImportedBuildingCallback.
		IndoorsFactory.getInstance().getImportedBuildings(this);
	}

	@Override
	public void onError(IndoorsException error) {
		log("onError: " + error.getErrorCode() + ": " + error.getMessage());
	}

	@Override
	public void setImportedBuildings(ArrayList<Building> buildings) {
		// Each name is prefixed with a space, so buildings A and B give "importedBuildings: A B",
		// and an empty list gives just "importedBuildings:".
		StringBuilder names = new StringBuilder();
		for (Building building : buildings)
			names.append(' ').append(building.getName());
		log("importedBuildings:" + names);
		// get(0) needs a non-empty list; the first building is located with default parameters.
		if (!buildings.isEmpty())
			IndoorsFactory.getInstance().setLocatedBuilding(buildings.get(0), new LocalizationParameters());
	}

	@Override
	public void loadingBuilding() {
		log("loadingBuilding");
	}

	@Override
	public void buildingLoaded(Building building) {
		log("buildingLoaded: " + building.getName());
	}

	@Override
	public void leftBuilding(File indoorsMapFile) {
		log("leftBuilding: " + indoorsMapFile);
	}

	@Override
	public void positionUpdated(Coordinate coordinate, int accuracy) {
		log("positionUpdated: " + coordinate + " accuracy " + accuracy);
	}

	@Override
	public void orientationUpdated(float orientation) {
		log("orientationUpdated: " + orientation);
	}

	@Override
	public void changedFloor(int floorLevel, String name) {
		log("changedFloor: " + floorLevel + " " + name);
	}

	@Override
	public void candidateSpread(ArrayList<Coordinate> candidates) {
		log("candidateSpread: " + candidates.size());
	}
}

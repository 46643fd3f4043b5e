package com.norlavik.surface.library;

import android.content.Context;

import com.norlavik.library.IndoorsFactory;
import com.norlavik.surface.LocationSurfaceUpdater;

/**
 * Makes an {@link IndoorsSurfaceFragment} showing the map of an Indoors made by an
 * {@link IndoorsFactory.Builder}.
 */
public class IndoorsSurfaceFactory {

	private IndoorsSurfaceFactory() {
	}

	public static class Builder {
		private Context context;
		private IndoorsFactory.Builder indoorsBuilder;
		private SurfaceState surfaceState;

		public Builder setContext(Context context) {
			this.context = context;
			return this;
		}

		public Builder setIndoorsBuilder(IndoorsFactory.Builder indoorsBuilder) {
			this.indoorsBuilder = indoorsBuilder;
			return this;
		}

		public SurfaceState getSurfaceState() {
			return surfaceState;
		}

		/**
		 * Builds the surface and its fragment, makes the surface's location updater the Indoors
		 * builder's surface listener, then has the Indoors builder bind to the service.
		 */
		public IndoorsSurfaceFragment build() {
			surfaceState = new SurfaceState();
			IndoorsSurface surface = new IndoorsSurface(context, surfaceState, new SurfacePainterConfiguration(context.getResources()));
			indoorsBuilder.setSurfaceListener(new LocationSurfaceUpdater(context, surface, surfaceState));
			// The fragment registers itself as passive service callback, so it is made before binding.
			IndoorsSurfaceFragment fragment = new IndoorsSurfaceFragment(indoorsBuilder, this, surface);
			indoorsBuilder.build();
			return fragment;
		}
	}
}

/*
 * Common contract for a source of networks, fingerprints and fingerprint points that can be
 * loaded, reset, pruned by network, scaled and closed; Locater drives one reference instance and
 * one live instance.
 */
package com.norlavik.events;

import com.norlavik.model.Fingerprint;
import com.norlavik.model.FingerprintPoint;
import com.norlavik.model.Network;

import java.util.Collection;

public interface DataProvider {

	public Collection<Network> getNetworks();

	public Collection<Fingerprint> getFingerprints();

	public Collection<FingerprintPoint> getFingerprintPoints();

	public void close();

	public boolean reset();

	public boolean load();

	public void scaleStatistics(double scale);

	public Collection<Network> removeNetworks(Collection<Network> networks);
}

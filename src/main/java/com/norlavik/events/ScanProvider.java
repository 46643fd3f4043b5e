/*
 * Turns the Wi-Fi packets received over a time window into live networks, fingerprints, devices
 * and statistics for scoring. The constructor claims the Wi-Fi service once. Each load clears the
 * previous results, fetches packets and groups them as network, fingerprint, device and statistic,
 * with one measurement per packet. It then computes each statistic from its measurements.
 * removeNetworks lets the locater drop networks the reference data does not know, and close
 * releases the claim.
 */
package com.norlavik.events;

import com.norlavik.model.Device;
import com.norlavik.model.Fingerprint;
import com.norlavik.model.FingerprintPoint;
import com.norlavik.model.Measurement;
import com.norlavik.model.MeasurementId;
import com.norlavik.model.Network;
import com.norlavik.model.Networktype;
import com.norlavik.model.Statistic;
import com.norlavik.util.ConcurrentHashSet;
import com.norlavik.util.StatisticsUtils;
import com.norlavik.wifi.Claim;
import com.norlavik.wifi.WifiService;
import com.norlavik.wifi.packet.PacketFrame;
import com.norlavik.wifi.packet.WifiPacket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanProvider implements DataProvider {
	private static final Logger LOG = LoggerFactory.getLogger(new Object() {
	}.getClass().getEnclosingClass());

	/**
	 * Used both as the claim's window when constructed and as the fetch window on each scan.
	 */
	protected final int scanAgeMs;
	protected Set<Network> networks = new HashSet<Network>();
	protected ArrayList<Fingerprint> fingerprints = new ArrayList<Fingerprint>();
	protected Set<Device> devices = new HashSet<Device>();
	public ArrayList<Statistic> statistics = new ArrayList<Statistic>();
	protected List<Measurement> measurements = new ArrayList<Measurement>();
	private final Claim scanner;

	public ScanProvider(int scanAgeMs) {
		this.scanAgeMs = scanAgeMs;
		this.scanner = WifiService.INSTANCE.claim(scanAgeMs,
				PacketFrame.Metadata.Priority.PRIORITY_NORMAL);
	}

	private boolean scan() {
		ConcurrentHashSet<Network> concurrentNetworks = new ConcurrentHashSet<Network>();
		ConcurrentHashSet<Fingerprint> concurrentFingerprintsForProvider = new ConcurrentHashSet<Fingerprint>();
		ConcurrentHashSet<Device> concurrentDevices = new ConcurrentHashSet<Device>();
		ConcurrentHashSet<Statistic> concurrentStatistics = new ConcurrentHashSet<Statistic>();

		final Set<WifiPacket> packets;
		try {
			// An IllegalStateException from fetch is treated as an interruption: load returns
			// false, which ends the Locater loop.
			packets = scanner.fetch(scanAgeMs);
		} catch (IllegalStateException e) {
			LOG.debug("Interrupted before processing request", e);
			return false;
		}
		// network (bssid) -> fingerprint -> device --> statistic -->
		// measurements
		for (WifiPacket p : packets) {
			Network n = new Network();
			n.setBssid(p.bssid);
			n.setNetworktype(Networktype.WLAN);
			// addIfAbsent hands back the instance already present, and that instance is used from
			// here on, so later packets that equal an existing network share its instance.
			Network previousNetwork = concurrentNetworks.addIfAbsent(n);
			if (previousNetwork != null) {
				n = previousNetwork;
			}

			Fingerprint fp = new Fingerprint();
			fp.setNetwork(n);
			Fingerprint previousFingerprint = concurrentFingerprintsForProvider
					.addIfAbsent(fp);
			if (previousFingerprint != null) {
				fp = previousFingerprint;
			}

			Device dev = new Device();
			dev.setName(p.source);
			Device previousDevice = concurrentDevices.addIfAbsent(dev);
			if (previousDevice != null) {
				dev = previousDevice;
			}

			Statistic stat = new Statistic();
			stat.setFingerprint(fp);
			stat.setDevice(dev);
			Statistic previousStatistic = concurrentStatistics.addIfAbsent(stat);
			// Only a newly added statistic is registered on its fingerprint, so each statistic
			// appears there once however many packets it gets.
			if (previousStatistic != null) {
				stat = previousStatistic;
			} else {
				fp.getStatistics().add(stat);
				fp.getStatisticByDevice().put(dev, stat);
			}
			MeasurementId mid = new MeasurementId(new Date(p.timestamp), stat);
			Measurement m = new Measurement();
			m.setId(mid);
			m.setStrength(p.strength);
			stat.getMeasurements().add(m);
		}
		// Results reach the fields only after all packets are grouped; load clears the fields
		// first, so nothing from an earlier scan remains.
		statistics.addAll(concurrentStatistics);
		devices.addAll(concurrentDevices);
		fingerprints.addAll(concurrentFingerprintsForProvider);
		networks.addAll(concurrentNetworks);
		return true;
	}

	@Override
	public boolean load() {
		clearAll();
		if (!scan()) {
			return false;
		}
		// Statistics are computed only after every measurement is attached.
		finishStatistics();
		return true;
	}

	protected void finishStatistics() {
		for (Statistic statistic : statistics) {
			StatisticsUtils.computeStatistics(statistic);
		}
	}

	@Override
	public Collection<Network> getNetworks() {
		return networks;
	}

	public void clearAll() {
		networks.clear();
		fingerprints.clear();
		devices.clear();
		statistics.clear();
		measurements.clear();
	}

	@Override
	public boolean reset() {
		clearAll();
		return true;
	}

	@Override
	public Collection<Fingerprint> getFingerprints() {
		return fingerprints;
	}

	@Override
	public Collection<FingerprintPoint> getFingerprintPoints() {
		// Live data carries no fingerprint points; the scorer reads points only from the reference
		// provider.
		throw new UnsupportedOperationException();
	}

	@Override
	public void close() {
		scanner.close();
	}

	@Override
	public void scaleStatistics(double scale) {
		for (Statistic statistic : statistics) {
			StatisticsUtils.scaleStatistic(statistic, scale);
		}
	}

	@Override
	public Collection<Network> removeNetworks(Collection<Network> fpNetworks) {
		final int size = networks.size();

		// notFound holds the live networks absent from fpNetworks: live A, B and C against
		// reference A, C and D gives B, whose fingerprints and statistics are dropped too.
		HashSet<Network> notFound = new HashSet<Network>(networks);
		HashSet<Fingerprint> removedFingerprints = new HashSet<Fingerprint>();
		notFound.removeAll(fpNetworks);
		networks.removeAll(notFound);
		for (Fingerprint fp : fingerprints) {
			if (notFound.contains(fp.getNetwork())) {
				statistics.removeAll(fp.getStatistics());
				// The fingerprint's own statistics list is emptied as well, after its entries are
				// removed from the provider list.
				fp.getStatistics().clear();
				removedFingerprints.add(fp);
			}
		}

		fingerprints.removeAll(removedFingerprints);
		LOG.debug("Removed " + (size - networks.size())
				+ " unknown networks (+ dependent fps and statistics).");
		return notFound;
	}
}

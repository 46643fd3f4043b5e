/*
 * Builds PUT requests that report an unknown calibration device pair or an unknown network for the
 * current building. Each request goes to the subclass's dispatch and is then queued on
 * BatchManager.instance. A network is reported at most once per reporter instance. setBuilding
 * must run before sendNetwork, and a BatchManager must exist before either send method is called.
 */
package com.norlavik.service.rest.batch;

import com.norlavik.model.Building;
import com.norlavik.model.Network;
import com.norlavik.model.UnavailableCalibration;
import com.norlavik.model.UnknownNetwork;

import java.util.Collection;
import java.util.HashSet;

public abstract class UnknownDataReporter {
    /**
     * Set by every constructor, so the most recently created reporter wins.
     */
    public static UnknownDataReporter instance;

    private Building building;
    private Collection<Network> sentNetworks;

    public UnknownDataReporter() {
        instance = this;
        // Set membership depends on Network's equals and hashCode.
        sentNetworks = new HashSet<Network>();
    }

    public void setBuilding(Building building) {
        this.building = building;
    }

    public void sendCalibration(String fromDeviceName, String toDeviceName, double[] calibration) {
        UnavailableCalibration unknownCalibrationData = new UnavailableCalibration();
        unknownCalibrationData.setFromDeviceName(fromDeviceName);
        unknownCalibrationData.setToDeviceName(toDeviceName);

        BatchableRequest request = new BatchableRequest();
        request.setEndpoint("calibration/unknown");
        request.setMethod(BatchableRequest.RequestMethod.PUT);
        request.setData(unknownCalibrationData);
        request.addHeader("Character-Encoding", "UTF-8");
        request.addHeader("Content-Type", "application/json");
        // wrappable stays false unless dispatch sets it, so flush sends this request on its own.
        dispatch(request);
        BatchManager.instance.enqueue(request);
    }

    public void sendNetworks(Collection<Network> networks) {
        for(Network network: networks)
            sendNetwork(network);
    }

    /**
     * synchronized makes the sentNetworks check and the later add one step, so concurrent calls
     * for the same network queue it once.
     */
    public synchronized void sendNetwork(Network network) {
        if(sentNetworks.contains(network))
            return;
        if(building == null)
            throw new IllegalStateException("currentBuilding not set!");

        UnknownNetwork unknownNetwork = new UnknownNetwork();
        unknownNetwork.setBuilding(building);
        unknownNetwork.setBssid(network.getBssid());
        unknownNetwork.setNetworktype(network.getNetworktype());

        BatchableRequest request = new BatchableRequest();
        request.setEndpoint("network/unknown");
        request.setMethod(BatchableRequest.RequestMethod.PUT);
        request.setData(unknownNetwork);
        request.addHeader("Character-Encoding", "UTF-8");
        request.addHeader("Content-Type", "application/json");
        dispatch(request);
        BatchManager.instance.enqueue(request);
        // A network is marked only after it has been queued; a missing building throws earlier and
        // leaves it unmarked.
        sentNetworks.add(network);
    }

    public abstract void dispatch(BatchableRequest request);
}

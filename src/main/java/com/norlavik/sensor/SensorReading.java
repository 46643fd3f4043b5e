/*
 * Wraps one sensor event as an immutable packet and turns it into a SensorMessage on demand. Each
 * toMessage call builds a fresh message from the same fields, so the packet can be sent more than
 * once.
 */
package com.norlavik.sensor;

import com.norlavik.routing.Packet;

/**
 * One sensor event as a routable packet.
 */
public class SensorReading implements Packet {

    private final long timestamp;
    private final int accuracy;
    private final String source;
    private final float[] values;
    private final SensorProtos.SensorMessage.SensorType type;

    public SensorReading(final long timestamp, final int accuracy, final String source,
            final float[] values, final SensorProtos.SensorMessage.SensorType type) {
        this.timestamp = timestamp;
        this.accuracy = accuracy;
        this.source = source;
        // Cloning keeps later writes to the caller's array from changing this reading; a null
        // values array throws NullPointerException here.
        this.values = values.clone();
        this.type = type;
    }

    /**
     * A null source is left unset.
     */
    @Override
    public com.google.protobuf.MessageLite toMessage() {
        final SensorProtos.SensorMessage.Builder builder = SensorProtos.SensorMessage.newBuilder()
                .setTimestamp(timestamp).setAccuracy(accuracy).setType(type);
        if (source != null) builder.setSource(source);
        // Values are added in array order, so each keeps its index in the message.
        for (float value : values) {
            builder.addValues(value);
        }
        return builder.build();
    }
}

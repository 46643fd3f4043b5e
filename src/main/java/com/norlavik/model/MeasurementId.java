package com.norlavik.model;

import java.util.Date;

/**
 * Identifies a measurement by its time and the statistic it belongs to.
 */
public class MeasurementId {
	private final Date date;
	private final Statistic statistic;

	public MeasurementId(Date date, Statistic statistic) {
		this.date = date;
		this.statistic = statistic;
	}

	public Date getDate() {
		return date;
	}

	public Statistic getStatistic() {
		return statistic;
	}
}

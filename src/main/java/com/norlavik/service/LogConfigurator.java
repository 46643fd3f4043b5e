/*
 * Rebuilds the whole logback configuration at runtime from one of two inline XML documents, chosen
 * by a flag, and applies it through Joran.
 */
package com.norlavik.service;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.ByteArrayInputStream;

import org.slf4j.LoggerFactory;

public class LogConfigurator
{
	/**
	 * Replaces the whole logback setup from inline XML. The in-house variant sets per-package
	 * levels, with service and library at DEBUG. Otherwise everything under com.norlavik is
	 * limited to WARN. Both variants log to logcat with an INDOORS prefix.
	 */
	public static void configureLogging( boolean inHouseVersion )
	{

		String data;
		if( inHouseVersion )
		{
			// Logback gives each logger the level of its most specific configured name:
			// com.norlavik.service.LocationState gets DEBUG,
			// com.norlavik.service.NetworkHelperAndroid gets ERROR although com.norlavik.service
			// is DEBUG, and an unlisted class under com.norlavik.wifi inherits ERROR.
			data = "<configuration>" + "\t<appender name='LOGCAT' class='ch.qos.logback.classic.android.LogcatAppender'> "
					+ "\t\t<encoder>" + "\t\t\t<pattern>INDOORS %d{HH:mm:ss.SSS} [%thread] %-5level - %msg%n</pattern>" + "\t\t</encoder>"
					+ "\t</appender>" + "\t<logger name='com.norlavik' level='INFO' />" + "\t<logger name='com.norlavik.service' level='DEBUG' />"
					+ "\t<logger name='com.norlavik.library' level='DEBUG' />" + "\t<logger name='com.norlavik.localization' level='WARN' />"
					+ "\t<logger name='com.norlavik.localization.LocationTaskHelper' level='DEBUG' />"
					+ "\t<logger name='com.norlavik.localization.FingerprintsProvAndroid' level='DEBUG' />"
					+ "\t<logger name='com.norlavik.wifi' level='ERROR' />" + "\t<logger name='com.norlavik.tasks' level='DEBUG' />"
					+ "\t<logger name='com.norlavik.packet.NetworkConsumer' level='ERROR' />"
					+ "\t<logger name='com.norlavik.directnet.AndroidDirectNetAgent' level='DEBUG' />"
					+ "\t<logger name='com.norlavik.directnet.TcpServer' level='DEBUG' />"
					+ "\t<logger name='com.norlavik.sensor.SensorRootProvider' level='DEBUG' />"
					+ "\t<logger name='com.norlavik.service.NetworkHelperAndroid' level='ERROR' />"
					+ "\t<logger name='com.norlavik.service.LocationState' level='DEBUG' />"
					+ "\t<logger name='com.norlavik.service.SaveState' level='DEBUG' />"
					+ "\t<logger name='com.norlavik.service.rest.MobilesPositionRequest' level='ERROR' />" + "\t<root level='INFO'>"
					+ "\t\t<appender-ref ref='STDOUT' />" + "\t\t<appender-ref ref='LOGCAT' />" + "\t</root></configuration>";
		}
		else
		{
			// Loggers outside com.norlavik still follow the root level of INFO.
			data = "<configuration>" + "\t<appender name='LOGCAT' class='ch.qos.logback.classic.android.LogcatAppender'> "
					+ "\t\t<encoder>" + "\t\t\t<pattern>INDOORS %d{HH:mm:ss.SSS} [%thread] %-5level - %msg%n</pattern>" + "\t\t</encoder>"
					+ "\t</appender>" + "\t<logger name='com.norlavik' level='WARN' />" + "\t<root level='INFO'>"
					+ "\t\t<appender-ref ref='STDOUT' />" + "\t\t<appender-ref ref='LOGCAT' />" + "\t</root></configuration>";
		}

		// The cast requires logback to be the SLF4J binding in use; any other factory throws
		// ClassCastException here, outside the try.
		LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
		try
		{
			JoranConfigurator jc = new JoranConfigurator();
			jc.setContext( lc );
			// reset() removes all existing appenders and levels before parsing, so if doConfigure
			// throws, the previous setup is already gone.
			lc.reset();
			// The XML is plain ASCII, so the default charset that getBytes() uses does not change
			// it.
			jc.doConfigure( new ByteArrayInputStream( data.getBytes() ) );
		}
		catch( JoranException je )
		{
			// configuration errors are ignored
		}
	}
}

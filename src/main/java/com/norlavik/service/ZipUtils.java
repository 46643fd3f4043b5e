/*
 * Extracts zip archives into folders: unzip writes every entry, while extractEntry and
 * extractEntryTo pull out a single named entry. Every target path passes through resolveInside,
 * which rejects any entry whose canonical path leaves the destination folder. Errors are logged
 * and not rethrown, so callers can detect failure only through extractEntryTo returning null.
 */
package com.norlavik.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ZipUtils
{
	private static final Logger logger = LoggerFactory.getLogger( new Object(){}.getClass().getEnclosingClass() );
	
	/**
	 * A failure on one entry stops the rest of the archive, and files already written stay.
	 * Because createNewFile makes no parent folders, a file entry's folder must already exist,
	 * either as the destination itself or from an earlier directory entry.
	 */
	static void unzip( File zipFile, File destinationFolder )
	{
		if( !destinationFolder.exists() )
		{
			destinationFolder.mkdirs();
		}

		int BUFFER = 10 * 1024;
		byte data[] = new byte[BUFFER];

		ZipFile zf = null;
		try
		{
			zf = new ZipFile( zipFile );
			Enumeration e = zf.entries();
			while( e.hasMoreElements() )
			{
				ZipEntry entry = (ZipEntry) e.nextElement();
				if( entry.isDirectory() )
				{
					File f = resolveInside( destinationFolder, entry.getName() );
					f.mkdirs();
				}
				else
				{
					File destFile = resolveInside( destinationFolder, entry.getName() );
					destFile.createNewFile();
					try( InputStream is = zf.getInputStream( entry ); FileOutputStream fos = new FileOutputStream( destFile ) )
					{
						int count;
						while( ( count = is.read( data, 0, BUFFER ) ) >= 0 )
						{
							fos.write( data, 0, count );
						}
					}
				}
			}
		}
		catch( ZipException ze )
		{
			logger.warn( "UNZIP {}", zipFile.getAbsolutePath() );
			ze.printStackTrace();
		}
		catch( IOException ioe )
		{
			logger.warn( "UNZIP {}", zipFile.getAbsolutePath() );
			ioe.printStackTrace();
		}
		finally
		{
			try
			{
				if( zf != null ) zf.close();
			}
			catch( IOException ioe )
			{
				logger.warn( "UNZIP {}", zipFile.getAbsolutePath(), ioe );
			}
		}

	}

	/**
	 * Extracts next to the archive; a zipFile with no parent path gives a null folder, and
	 * therefore a null result.
	 */
	static File extractEntry( File zipFile, String fileName )
	{
		return extractEntryTo( zipFile, fileName, zipFile.getParentFile() );
	}

	/**
	 * Returns the written file, or null for any null argument, a missing entry or an I/O failure;
	 * the finally block still closes the archive on the early return.
	 */
	static File extractEntryTo( File zipFile, String fileToUnzip, File destinationFolder )
	{
		if( zipFile == null || fileToUnzip == null || destinationFolder == null ) return null;

		int BUFFER = 10 * 1024;
		byte data[] = new byte[BUFFER];

		File extractedFile = null;

		ZipFile zf = null;
		try
		{
			zf = new ZipFile( zipFile );

			ZipEntry entry = zf.getEntry( fileToUnzip );
			if( entry == null )
			{
				logger.error( "{} does not contain {}", zipFile.getAbsolutePath(), fileToUnzip );
				return null;
			}

			File destFile = resolveInside( destinationFolder, fileToUnzip );
			destFile.createNewFile();
			try( InputStream is = zf.getInputStream( entry ); FileOutputStream fos = new FileOutputStream( destFile ) )
			{
				int count;
				while( ( count = is.read( data, 0, BUFFER ) ) >= 0 )
				{
					fos.write( data, 0, count );
				}
			}

			extractedFile = destFile;
		}
		catch( ZipException ze )
		{
			logger.warn( "UNZIP {}", zipFile.getAbsolutePath(), ze );
		}
		catch( IOException ioe )
		{
			logger.warn( "UNZIP {}", zipFile.getAbsolutePath(), ioe );
		}
		finally
		{
			try
			{
				if( zf != null ) zf.close();
			}
			catch( IOException ioe )
			{
				logger.warn( "UNZIP {}", zipFile.getAbsolutePath(), ioe );
			}
		}

		return extractedFile;
	}

	/**
	 * Compares canonical paths, in which .. and symlinks are resolved. Example: base /data/maps
	 * with entry ../x resolves to /data/x and is rejected. The separator is appended so that
	 * /data/maps2/x fails the prefix test against /data/maps; a base that already ends in a
	 * separator, such as the root, is used as it is.
	 */
	private static File resolveInside( File baseFolder, String entryName ) throws IOException
	{
		File target = new File( baseFolder, entryName );
		String basePath = baseFolder.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
		if( !targetPath.equals( basePath ) && !targetPath.startsWith( prefix ) )
		{
			throw new IOException( "zip entry lies outside destination folder: " + entryName );
		}
		return target;
	}
}

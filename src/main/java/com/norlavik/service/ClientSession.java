/*
 * Holds per-client state: the reply messenger, the normal and dummy listener lists, licensed
 * features, map directories, loaded buildings, and an EvaluationProvider for dummy mode. The
 * constructor derives sessionDir under Worker.dataDir from an MD5 of the client id, so the same id
 * always maps to the same directory.
 */
package com.norlavik.service;

import android.os.Messenger;

import com.norlavik.model.Building;
import com.norlavik.model.FeatureEnum;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClientSession {
	
	final Messenger clientMessenger;
	/**
	 * Copy-on-write lists let handlers and the evaluation thread iterate while other code adds or
	 * removes messengers.
	 */
	final CopyOnWriteArrayList<Messenger> locationListeners = new CopyOnWriteArrayList<Messenger>();
	final CopyOnWriteArrayList<Messenger> dummyListeners = new CopyOnWriteArrayList<Messenger>();
	
	final String clientId;
	
	private EnumSet<FeatureEnum> features = EnumSet.noneOf(FeatureEnum.class);

	final HashSet<File> mapDirectories = new HashSet<File>(); 
	File defaultMapDirectory;
	
	final File sessionDir;
	final HashMap<File, Building> buildings = new HashMap<File, Building>();
	final HashMap<File, Building> assetBuildings = new HashMap<File, Building>();

	/**
	 * The provider gets this session so it can read its buildings and send to its dummyListeners.
	 */
	final EvaluationProvider evaluationProvider = new EvaluationProvider(this);
	/**
	 * Flag indicating that the client asked for dummy positions
	 */
	public volatile boolean dummyMode;
	
	public volatile boolean usesDirectNet;
	
	int intervalMs = 5000;
	int maxIntervalMs = 5000;
	
	public ClientSession(Messenger clientMessenger, String clientId) {
		this.clientMessenger = clientMessenger;
		this.clientId = clientId;
		
		String dirName = computeDirName();
		sessionDir = new File(Worker.dataDir, dirName + "/");
	}
	
	
	private String computeDirName() {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(clientId.getBytes());
			byte[] digest = md.digest();
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// Bytes are not zero-padded, so 0x0a becomes "a" rather than "0a", and the name
				// can be shorter than 32 characters. It is still the same for the same id.
				buffer.append(Integer.toHexString(0xFF & digest[i]));
			}
			return buffer.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Every session created without MD5 available shares this directory name.
		return "default_user";
	}
	
	
	public String getClientId() {
		return clientId;
	}
	
	public void setFeatures(EnumSet<FeatureEnum> features) {
		this.features = features;
	}
	
	public EnumSet<FeatureEnum> getFeatures() {
		return features;
	}
}

/*
 * Stores a list of NetProfile objects as proposal.xml in GlobalSettings.CacheDir and reads it
 * back. Writing replaces the whole file with one proposal element per profile, reading rebuilds
 * the profiles in file order, and deleting removes the file. The folder is looked up on every
 * call, so CacheDir must be set before first use.
 */
package com.tencent.qnet.common;

import android.util.Xml;

import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.net.NetProfile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class XmlService {

	private File getCacheFile() {
		return new File(GlobalSettings.CacheDir, "proposal.xml");
	}

	public void writeProposalParamsToCache(List proposalList) throws Exception {
		// Opening the stream empties any earlier file, so the list passed in becomes the entire
		// cache; an empty list leaves a proposals element with no children.
		try (FileOutputStream out = new FileOutputStream(getCacheFile())) {
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(out, "UTF-8");
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "proposals");
			for (Object item : proposalList) {
				// Each element must be a NetProfile with a non-null UpdateTime, or the cast or
				// getTime throws out of this method.
				NetProfile profile = (NetProfile) item;
				serializer.startTag(null, "proposal");
				serializer.attribute(null, "ID", profile.ID);
				serializer.attribute(null, "Name", profile.Name);
				serializer.attribute(null, "UpdateTime", String.valueOf(profile.UpdateTime.getTime()));
				serializer.attribute(null, "Selected", String.valueOf(profile.Selected));
				serializer.endTag(null, "proposal");
			}
			serializer.endTag(null, "proposals");
			serializer.endDocument();
		}
	}

	public List getProposalParams() throws Exception {
		// A missing file gives null, while a file with no proposal elements gives an empty list;
		// the tests tell the two apart.
		if (!getCacheFile().exists()) {
			return null;
		}
		List<NetProfile> proposalList = new ArrayList<NetProfile>();
		try (FileInputStream in = new FileInputStream(getCacheFile())) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if ((parser.getEventType() == XmlPullParser.START_TAG) && parser.getName().equals("proposal")) {
					NetProfile profile = new NetProfile();
					profile.ID = parser.getAttributeValue(null, "ID");
					profile.Name = parser.getAttributeValue(null, "Name");
					// A missing UpdateTime attribute makes parseLong throw; a missing or
					// non-"true" Selected reads as false.
					profile.UpdateTime = new Date(Long.parseLong(parser.getAttributeValue(null, "UpdateTime")));
					profile.Selected = Boolean.parseBoolean(parser.getAttributeValue(null, "Selected"));
					proposalList.add(profile);
				}
			}
		}
		return proposalList;
	}

	public void deleteTemplateXml() {
		getCacheFile().delete();
	}
}

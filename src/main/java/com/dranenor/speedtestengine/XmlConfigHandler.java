/*
 * Reads a configuration XML document from a URL with a SAX parser and applies what it finds to
 * settings, the engine and the server database. Element handling is a small state machine in
 * mCurrentXmlElement: startElement acts on the client, config and server elements, and endElement
 * steps back out one level. The client element stores the IP location, units, IP, app version and
 * privacy policy version. The config element sets thread and ping counts, and server elements are
 * added to SpeedTestDB, with the first one saved as the top server. After parsing, a GPS fix under
 * ten minutes old can replace the top server with the closest one. The setters must be called
 * before parse, and callers read the outcome through isFailed.
 */
package com.dranenor.speedtestengine;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XmlConfigHandler extends DefaultHandler {

  /**
   * Nesting state for the parser: Root means outside any element this handler tracks, and Server
   * sits one level below Servers.
   */
  private enum XmlElement {
    Root, Client, Config, Servers, Server
  };

  protected static final String LOGTAG = "XmlConfigHandler";

  /**
   * When true, and servers are not ignored, startDocument deletes every stored server before the
   * new ones are inserted.
   */
  protected boolean mRemoveAllServersFirst = true;
  private Context mContext = null;
  private ServerConfig mCurrentServerConfig = new ServerConfig();
  /**
   * Loaded from settings by parse only while it is null, and kept only if it was updated within
   * the last ten minutes.
   */
  private LatLon mMyCurrentLocation = null;
  private boolean mHasCurrentLocation = false;
  private boolean mIgnoreServers = false;
  private boolean mCustomClientFeed = false;
  private boolean mParseLocation = true;
  /**
   * Limits the top-server setting to the first server element in the document.
   */
  private boolean mFirstServer = true;
  private boolean mFailed = false;
  private XmlElement mCurrentXmlElement = XmlElement.Root;

  /**
   * The parser calls this before any element, so the clearing happens before startElement inserts
   * servers.
   */
  public void startDocument() throws SAXException {
    if (!mIgnoreServers && mRemoveAllServersFirst) {
      SpeedTestDB.removeAllServers();
    }
    mFirstServer = true;
  }

  public void setRemoveAllServersFirst(boolean removeAllFirst) {
    mRemoveAllServersFirst = removeAllFirst;
  }

  /**
   * name is the local name, which the parser supplies because parse makes it namespace-aware;
   * qName is not used.
   */
  public void startElement(String uri, String name, String qName, Attributes atts) {
    switch (mCurrentXmlElement) {
      case Root:
        if (name.equals("client")) {
          mCurrentXmlElement = XmlElement.Client;
          // IP coordinates are used only when both lat and lon are present; a non-numeric value
          // throws here.
          if (atts.getValue("lat") != null && atts.getValue("lon") != null) {
            LatLon llFromIp = new LatLon();
            llFromIp.mLat = Double.parseDouble(atts.getValue("lat"));
            llFromIp.mLon = Double.parseDouble(atts.getValue("lon"));
            llFromIp.mSource = LatLon.Source.IP;
            // When location parsing is off, the IP coordinates are read but neither stored nor
            // given to the engine.
            if (mParseLocation) {
              SettingsDb.setSettingLatLon(mContext, SettingsDb.PREF_KEY_CURRENT_IP_LOCATION, llFromIp);
              Location l = new Location("dranenor");
              l.setLatitude(Double.parseDouble(atts.getValue("lat")));
              l.setLongitude(Double.parseDouble(atts.getValue("lon")));
              SpeedTestEngine.getInstance().setFeedLocation(l);
            }
          }
          // Any value other than "1", including a missing attribute, stores false.
          if ("1".equals(atts.getValue("usemiles"))) {
            SettingsDb.setSettingBoolean(mContext, SettingsDb.PREF_KEY_USE_MILES, true);
          } else {
            SettingsDb.setSettingBoolean(mContext, SettingsDb.PREF_KEY_USE_MILES, false);
          }
          SettingsDb.setSettingString(mContext, SettingsDb.PREF_KEY_MY_IP, atts.getValue("ip"));

          String appVersion = atts.getValue("version");
          if (null != appVersion && appVersion.length() > 0) {
            SpeedTestEngine.clientAppVersionFound(appVersion);
          }

          // Defaults to 0 when pp is absent or not a number, and 0 is still passed to the engine.
          int privacyPolicyVersion = 0;
          try {
            String ppValue = atts.getValue("pp");
            if (null != ppValue) {
              privacyPolicyVersion = Integer.parseInt(ppValue);
            }
          } catch (Exception e) {
            Log.e(LOGTAG, "Failed to get privacy policy version number.", e);
          }
          SpeedTestEngine.getInstance().setPrivacyPolicyVersion(privacyPolicyVersion);
        } else if (name.equals("servers")) {
          mCurrentXmlElement = XmlElement.Servers;
        } else if (name.equals("config")) {
          mCurrentXmlElement = XmlElement.Config;
          // One try covers all four values, so a bad number stops the rest; for example,
          // downloadThreadCount="x" throws and the upload and ping counts in that element are
          // skipped. Zero or negative counts are ignored.
          try {
            String dlThreadStr = atts.getValue("downloadThreadCount");
            if (null != dlThreadStr) {
              int downloadThreadCount = Integer.parseInt(dlThreadStr);
              if (downloadThreadCount > 0) {
                SpeedTestEngine.getInstance().setDownloadThreadCount(downloadThreadCount);
                if (downloadThreadCount > 1 && SpeedTestEngine.getInstance().isDebug()) {
                  Log.v(LOGTAG,
                      String.format("%d download threads configured", downloadThreadCount));
                }
              }
            }

            String ulThreadStr = atts.getValue("uploadThreadCount");
            if (null != ulThreadStr) {
              int uploadThreadCount = Integer.parseInt(ulThreadStr);
              if (uploadThreadCount > 0) {
                SpeedTestEngine.getInstance().setUploadThreadCount(uploadThreadCount);
                if (uploadThreadCount > 1 && SpeedTestEngine.getInstance().isDebug()) {
                  Log.v(LOGTAG,
                      String.format("%d upload threads configured", uploadThreadCount));
                }
              }
            }

            String pingServersStr = atts.getValue("pingClosestCount");
            if (null != pingServersStr) {
              int pingClosestServersCount = Integer.parseInt(pingServersStr);
              if (pingClosestServersCount > 0) {
                SpeedTestEngine.getInstance()
                    .setPingClosestServersCount(pingClosestServersCount);
              }
            }

            String pingSampleCountStr = atts.getValue("pingClosestSampleCount");
            if (null != pingSampleCountStr) {
              int pingClosestSampleCount = Integer.parseInt(pingSampleCountStr);
              if (pingClosestSampleCount > 0) {
                SpeedTestEngine.getInstance()
                    .setPingClosestServersSampleCount(pingClosestSampleCount);
              }
            }
          } catch (Exception e) {
            Log.e(LOGTAG, "Failed parsing config data", e);
          }
        }
        break;
      case Servers:
        // Server elements count only inside servers; for example, a server element directly under
        // the root is ignored.
        if (!mIgnoreServers && name.equals("server")) {
          mCurrentServerConfig = new ServerConfig();
          mCurrentXmlElement = XmlElement.Server;
          mCurrentServerConfig.reset();
          // The two feeds use different attribute names. In the standard feed, a missing or
          // non-numeric id, lat or lon throws here.
          if (!mCustomClientFeed) {
            mCurrentServerConfig.setServerId(Long.parseLong(atts.getValue("id")));
            mCurrentServerConfig.setUrl(atts.getValue("url"));
            mCurrentServerConfig.setLat(Double.parseDouble(atts.getValue("lat")));
            mCurrentServerConfig.setLon(Double.parseDouble(atts.getValue("lon")));
            mCurrentServerConfig.setName(atts.getValue("name"));
            mCurrentServerConfig.setSponsor(atts.getValue("sponsor"));
          } else {
            mCurrentServerConfig.setServerId(Long.parseLong(atts.getValue("customer_server_id")));
            mCurrentServerConfig.setUrl(atts.getValue("server_url"));
            String latVal = atts.getValue("lat");
            String lonVal = atts.getValue("lon");
            // Custom-feed servers without usable coordinates are placed at 0.0/0.0.
            if (latVal == null || latVal.length() <= 0 || lonVal == null
                || lonVal.length() <= 0) {
              mCurrentServerConfig.setLat(0.0);
              mCurrentServerConfig.setLon(0.0);
            } else {
              mCurrentServerConfig.setLat(Double.parseDouble(atts.getValue("lat")));
              mCurrentServerConfig.setLon(Double.parseDouble(atts.getValue("lon")));
            }
            mCurrentServerConfig.setName(atts.getValue("server_name"));
            mCurrentServerConfig.setSponsor(atts.getValue("sponsor_name"));
          }

          // A server whose id is already stored keeps its existing row, and this element's values
          // are not written.
          if (null == SpeedTestDB.getServer(mCurrentServerConfig.getServerId())) {
            SpeedTestDB.insertServer(mCurrentServerConfig);
          }

          // The first server in the document becomes the top server even if it was already stored.
          // parse may later replace it with the closest server.
          if (mFirstServer) {
            SettingsDb
                .setSettingLong(mContext, SettingsDb.PREF_KEY_TOP_SERVER_ID,
                    mCurrentServerConfig.getServerId());
          }
          mFirstServer = false;
        }
        break;
      case Client:
        break;
      case Config:
        break;
      case Server:
        break;
    }
  }

  /**
   * Steps out one level without checking the element name: Server returns to Servers, and the
   * other tracked states return to Root.
   */
  public void endElement(String uri, String name, String qName) throws SAXException {
    switch (mCurrentXmlElement) {
      case Root:
        break;
      case Client:
        mCurrentXmlElement = XmlElement.Root;
        break;
      case Config:
        mCurrentXmlElement = XmlElement.Root;
        break;
      case Servers:
        mCurrentXmlElement = XmlElement.Root;
        break;
      case Server:
        mCurrentXmlElement = XmlElement.Servers;
        break;
    }
  }

  /**
   * Text content is ignored; every value is taken from attributes.
   */
  public void characters(char ch[], int start, int length) {
  }

  /**
   * Marks the run as failed; the reader calls this only when this object is set as its error
   * handler.
   */
  public void error(SAXParseException e) {
    mFailed = true;
    Log.e(LOGTAG, "error", e);
  }

  /**
   * Nothing here clears mFailed, so once it is set it stays true for later calls.
   */
  public boolean isFailed() {
    return mFailed;
  }

  public void fatalError(SAXParseException e) {
    mFailed = true;
    Log.e(LOGTAG, "fatalError", e);
  }

  /**
   * Controls whether the client element's IP coordinates are stored and passed to the engine.
   */
  public void setParseLocation(boolean parseLocation) {
    mParseLocation = parseLocation;
  }

  /**
   * Steps run in order: load the recent GPS fix, open the database, parse and apply elements,
   * select the closest server, then notify the engine.
   */
  public void parse(Context ctx, URL url) throws ParserConfigurationException, SAXException,
      IOException {
    try {
      mContext = ctx.getApplicationContext();
      mHasCurrentLocation = false;
      if (mMyCurrentLocation == null) {
        mMyCurrentLocation =
            SettingsDb.getSettingLatLon(mContext, SettingsDb.PREF_KEY_CURRENT_GPS_LOCATION, null);
        if (mMyCurrentLocation != null) {
          final GregorianCalendar gcCurrent = new GregorianCalendar();
          // Cutoff is ten minutes before now; for example, at 12:30 the cutoff is 12:20, so a fix
          // updated at 12:15 is dropped and one updated at 12:25 is kept.
          gcCurrent.add(Calendar.MINUTE, -10);
          // Location is more than 10 minutes ago
          if (mMyCurrentLocation.mLastUpdate.before(gcCurrent.getTime())) {
            mMyCurrentLocation = null;
          } else {
            mHasCurrentLocation = true;
          }
        }
      }

      // The database must be open before the callbacks clear, query or insert servers.
      if (!SpeedTestDB.isOpen()) {
        SpeedTestDB.openDatabase(mContext);
      }

      // get a factory
      SAXParserFactory spf = SAXParserFactory.newInstance();
      // startElement matches on the local name, which the parser gives only when namespace-aware.
      spf.setNamespaceAware(true);

      // get a new instance of parser
      SAXParser sp = spf.newSAXParser();

      // parse the file and also register this class for call backs
      XMLReader xr = sp.getXMLReader();
      xr.setContentHandler(this);
      // The stream is closed in finally, so it is released even when parsing throws.
      InputStream stream = url.openStream();
      try {
        InputSource source = new InputSource(stream);
        xr.parse(source);
      } finally {
        stream.close();
      }

      // A recent GPS fix overrides the first-server choice with the stored server nearest to it.
      if (mHasCurrentLocation && !mIgnoreServers) {
        // Find the server that is closest.
        final ServerConfig serverToSelect =
            SpeedTestDB.getClosestServer(mMyCurrentLocation.getLat(), mMyCurrentLocation.getLon());
        if (serverToSelect != null) {
          if (SpeedTestEngine.getInstance().isDebug()) {
            Log.v(LOGTAG,
                String.format(
                    "Selecting server based on physical location: %f/%f. Server name: %s",
                    mMyCurrentLocation.getLat(),
                    mMyCurrentLocation.getLon(),
                    serverToSelect.getName()));
          }
          SettingsDb
              .setSettingLong(mContext, SettingsDb.PREF_KEY_TOP_SERVER_ID, serverToSelect.getServerId());
        }
      }
      // The engine is notified only when the server list was processed.
      if (!mIgnoreServers) {
        SpeedTestEngine.getInstance().serversUpdated();
      }

    } catch (Exception e) {
      // Any exception, including the declared checked ones, is caught and logged here, so callers
      // learn of failure only through isFailed.
      mFailed = true;
      Log.e(LOGTAG, "XmlConfigHandler failed", e);
    }
  }

  /**
   * Must be set before parse: it decides whether startDocument clears servers, whether server
   * elements are read, and whether closest-server selection and the engine notification run.
   */
  public void setIgnoreServers(boolean ignoreServers) {
    if (ignoreServers && SpeedTestEngine.getInstance().isDebug()) {
      Log.v(LOGTAG, "Ignoring servers so will not insert into database.");
    }
    mIgnoreServers = ignoreServers;
  }

  /**
   * Chooses the custom-feed attribute names (customer_server_id, server_url, server_name,
   * sponsor_name) over the standard ones.
   */
  public void setCustomClientFeed(boolean customClientFeed) {
    mCustomClientFeed = customClientFeed;
  }
}

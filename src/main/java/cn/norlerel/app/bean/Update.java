/*
 * Parses the app update XML into an Update. A pull parser walks the stream and creates the Update
 * at an android start tag. It then fills versionCode, versionName, downloadUrl and updateLog from
 * later tags of those names, matched case-insensitively.
 */
package cn.norlerel.app.bean;

import android.util.Xml;

import cn.norlerel.app.AppException;
import cn.norlerel.app.common.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Update implements Serializable {

    public final static String UTF8 = "UTF-8";
    private int versionCode;
    private String versionName;
    private String downloadUrl;
    private String updateLog;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getUpdateLog() {
        return this.updateLog;
    }

    public void setUpdateLog(String updateLog) {
        this.updateLog = updateLog;
    }

    public static Update parse(InputStream inputStream) throws IOException,
            AppException {
        // Stays null, and null is returned, when the stream has no android tag.
        Update update = null;
        XmlPullParser xmlParser = Xml.newPullParser();
        try {

            xmlParser.setInput(inputStream, UTF8);
            int evtType = xmlParser.getEventType();
            while (evtType != XmlPullParser.END_DOCUMENT) {

                // The name is only used in the START_TAG case, where it is the element name.
                String tag = xmlParser.getName();
                switch (evtType) {
                    case XmlPullParser.START_TAG:
                        // A second android tag replaces the object, so fields read before it are
                        // dropped.
                        if (tag.equalsIgnoreCase("android")) {
                            update = new Update();
                        }
                        // Tags are matched by name only, not by nesting, so a versionName anywhere
                        // after the android tag is taken.
                        if (update != null) {
                            if (tag.equalsIgnoreCase("versionCode")) {
                                // StringUtils.toInt is given 0 as its default value for the
                                // version code.
                                update.setVersionCode(StringUtils.toInt(
                                        xmlParser.nextText(), 0));
                            } else if (tag.equalsIgnoreCase("versionName")) {
                                // nextText reads the element's text and leaves the parser on its
                                // end tag, so the following next() moves past it.
                                update.setVersionName(xmlParser.nextText());
                            } else if (tag.equalsIgnoreCase("downloadUrl")) {
                                update.setDownloadUrl(xmlParser.nextText());
                            } else if (tag.equalsIgnoreCase("updateLog")) {
                                update.setUpdateLog(xmlParser.nextText());
                            }
                        }
                        break;
                    default:
                        break;
                }
                evtType = xmlParser.next();
            }

        } catch (XmlPullParserException e) {
            // XML errors become AppException, while IOException passes through. The finally closes
            // the stream in both cases and on success.
            throw AppException.parse(e);
        } finally {
            inputStream.close();
        }
        return update;
    }
}

/*
 * Writes a device list to a stream as XML and reads it back. save emits devices and device
 * elements, with the address as an attribute and name and rssi as child text. getDeviceList walks
 * the same structure with a pull parser and rebuilds DeviceBean objects in document order.
 */
package com.syrevio.administrator.mykti.utils;

import android.util.Xml;

import com.syrevio.administrator.mykti.bean.DeviceBean;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class FileUtils {
    public static void save(List<DeviceBean> deviceList, OutputStream os) {
        XmlSerializer xml = Xml.newSerializer();
        try {
            // 缓存xml 文件数据
            xml.setOutput(os, "utf-8");
            // The document declares UTF-8 with standalone set to true, and the root element is
            // devices.
            xml.startDocument("utf-8", true);
            xml.startTag(null, "devices");
            for (DeviceBean device : deviceList) {
                xml.startTag(null, "device");
                // The address is the device element's only attribute, which getDeviceList reads by
                // index 0.
                xml.attribute(null, "addr", device.getAddr());
                xml.startTag(null, "name");
                xml.text(device.getName());
                xml.endTag(null, "name");
                xml.startTag(null, "rssi");
                // RSSI is written as decimal text, such as -65, so Integer.parseInt can read it
                // back.
                xml.text(device.getRssi() + "");
                xml.endTag(null, "rssi");
                xml.endTag(null, "device");

            }
            xml.endTag(null, "devices");
            xml.endDocument();
            // Errors are printed, not thrown, so the caller cannot see them; the stream is
            // closed either way.
            os.flush();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // os is closed here in every case, so the caller cannot write to it after save.
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 拿到已经存好了的文件里面的数据
     */
    public static List<DeviceBean> getDeviceList(InputStream fis) {
        // The list stays null unless the parser reaches START_DOCUMENT, and a parse error returns
        // whatever was collected up to that point.
        List<DeviceBean> mList = null;
        DeviceBean device = null;
        XmlPullParser parser = Xml.newPullParser();

        try {
            parser.setInput(fis, "utf-8");
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        mList = new ArrayList<DeviceBean>();
                        break;
                    case XmlPullParser.START_TAG:
                        if ("device".equals(parser.getName())) {
                            // The first attribute is taken by position rather than by name,
                            // matching the single addr attribute that save writes.
                            String addr = parser.getAttributeValue(0);
                            device = new DeviceBean();
                            device.setAddr(addr);
                        }
                        // name and rssi must appear inside a device element, since device is null
                        // outside one.
                        if ("name".equals(parser.getName())) {
                            String name = parser.nextText();
                            device.setName(name);
                        }
                        if ("rssi".equals(parser.getName())) {
                            // A non-numeric rssi throws NumberFormatException, which the catch
                            // blocks below do not handle.
                            int rssi = Integer.parseInt(parser.nextText());
                            device.setRssi(rssi);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("device".equals(parser.getName())) {
                            // A bean is added only at its closing tag, so a device whose end tag
                            // is never reached is dropped.
                            mList.add(device);
                            device = null;
                        }
                        break;

                    default:
                        break;
                }
                event = parser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return mList;
    }

}

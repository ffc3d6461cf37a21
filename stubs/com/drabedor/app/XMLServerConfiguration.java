/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.app;

import com.drabedor.debug.Debug;
import com.drabedor.debug.DebugInterface;
import com.drabedor.server.config.InvalidConfigurationException;
import com.drabedor.server.config.ServerConfiguration;
import com.drabedor.server.core.DeviceContext;
import com.drabedor.server.filesys.DiskDeviceContext;
import com.drabedor.server.filesys.DiskInterface;
import com.drabedor.server.filesys.DiskSharedDevice;
import com.drabedor.server.filesys.DiskSizeInterface;
import com.drabedor.server.filesys.SrvDiskInfo;
import com.drabedor.server.filesys.VolumeInfo;
import com.drabedor.util.NameValue;
import com.drabedor.util.NameValueList;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the server settings from an XML file:
 * <pre>
 * &lt;jlanserver&gt;
 *   &lt;SMB&gt;&lt;host name="..." domain="..."/&gt; [&lt;netBIOSSMB/&gt;] [&lt;Win32NetBIOS/&gt;]&lt;/SMB&gt;
 *   [&lt;FTP/&gt;] [&lt;NFS&gt;[&lt;enablePortMapper/&gt;]&lt;/NFS&gt;]
 *   &lt;shares&gt;
 *     &lt;diskshare name="..." comment="..."&gt;
 *       &lt;driver&gt;&lt;class&gt;a DiskInterface&lt;/class&gt;&lt;LocalPath&gt;...&lt;/LocalPath&gt;...&lt;/driver&gt;
 *     &lt;/diskshare&gt;
 *   &lt;/shares&gt;
 *   [&lt;debug&gt;[&lt;output&gt;&lt;class&gt;a DebugInterface&lt;/class&gt;...&lt;/output&gt;]&lt;/debug&gt;]
 * &lt;/jlanserver&gt;
 * </pre>
 * A server is enabled by the presence of its element. Each share's driver is created with its
 * no-argument constructor and given the driver element's children as its settings.
 */
public class XMLServerConfiguration extends ServerConfiguration {

  public void loadConfiguration(String fileName) throws Exception {
    File file = new File(fileName);
    if (!file.isFile())
      throw new IOException("Configuration file not found: " + fileName);
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();

    Element debug = child(root, "debug");
    if (debug != null) {
      setDebug(true);
      Element output = child(debug, "output");
      if (output != null && child(output, "class") != null) {
        DebugInterface debugOutput = (DebugInterface) Class.forName(text(child(output, "class"))).newInstance();
        debugOutput.initialize(settings(output));
        Debug.setDebugInterface(debugOutput);
      }
    }

    Element smb = child(root, "SMB");
    if (smb != null) {
      setSMBServerEnabled(true);
      Element host = child(smb, "host");
      if (host != null) {
        if (host.getAttribute("name").length() > 0)
          setServerName(host.getAttribute("name"));
        if (host.getAttribute("domain").length() > 0)
          setDomainName(host.getAttribute("domain"));
      }
      setNetBIOSSMB(child(smb, "netBIOSSMB") != null);
      setWin32NetBIOS(child(smb, "Win32NetBIOS") != null);
    }
    setFTPServerEnabled(child(root, "FTP") != null);
    Element nfs = child(root, "NFS");
    setNFSServerEnabled(nfs != null);
    setNFSPortMapper(nfs != null && child(nfs, "enablePortMapper") != null);

    Element shares = child(root, "shares");
    if (shares != null) {
      NodeList list = shares.getElementsByTagName("diskshare");
      for (int i = 0; i < list.getLength(); i++)
        addDiskShare((Element) list.item(i));
    }
  }

  private void addDiskShare(Element share) throws Exception {
    String name = share.getAttribute("name");
    Element driver = child(share, "driver");
    if (name.length() == 0 || driver == null || child(driver, "class") == null)
      throw new InvalidConfigurationException("A disk share needs a name and a driver class");
    Object driverObject = Class.forName(text(child(driver, "class"))).newInstance();
    if (!(driverObject instanceof DiskInterface))
      throw new InvalidConfigurationException("Share " + name + ": the driver is not a DiskInterface");
    DiskInterface diskDriver = (DiskInterface) driverObject;

    NameValueList params = settings(driver);
    DeviceContext context = diskDriver.createContext(params);
    if (!(context instanceof DiskDeviceContext))
      throw new InvalidConfigurationException("Share " + name + ": the driver made no disk context");
    DiskDeviceContext diskContext = (DiskDeviceContext) context;
    diskContext.setConfigurationParameters(params);
    diskContext.setVolumeInformation(new VolumeInfo(name));
    SrvDiskInfo diskInfo = new SrvDiskInfo(1280, 64, 512, 1152);
    if (diskDriver instanceof DiskSizeInterface)
      ((DiskSizeInterface) diskDriver).getDiskInformation(diskContext, diskInfo);
    diskContext.setDiskInformation(diskInfo);

    DiskSharedDevice device = new DiskSharedDevice(name, diskDriver, diskContext);
    device.setComment(share.getAttribute("comment"));
    diskContext.startFilesystem(device);
    getShares().addShare(device);
  }

  private static NameValueList settings(Element parent) {
    NameValueList list = new NameValueList();
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element)
        list.addItem(new NameValue(node.getNodeName(), text((Element) node)));
    }
    return list;
  }

  private static Element child(Element parent, String name) {
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element && node.getNodeName().equalsIgnoreCase(name))
        return (Element) node;
    }
    return null;
  }

  private static String text(Element element) {
    return element.getTextContent().trim();
  }
}

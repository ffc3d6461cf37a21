package lorlelin.webTop.client.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.After;
import org.junit.Test;

/**
 * The device service and the user application started from their mains in one working folder
 * with the client files, on the stand-ins of the Windows libraries (target/native): the user
 * application asks the device service for its node id over the IPC router and logs what it got.
 */
public class DeviceServiceAndUserAppTest {

    private Process deviceService;
    private Process userApp;

    private static Process start(File folder, String mainClass, File log) throws Exception {
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-DclientBuild=true", "-Djava.library.path=" + new File("target/native").getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), mainClass)
                .directory(folder).redirectErrorStream(true).redirectOutput(log).start();
    }

    @Test(timeout = 180000)
    public void theUserAppGetsTheNodeIdOfTheDeviceServiceOverTheRouter() throws Exception {
        File folder = Files.createTempDirectory("client").toFile();
        File[] clientFiles = new File("src/main/client").listFiles();
        for (int i = 0; i < clientFiles.length; i++) {
            Files.copy(clientFiles[i].toPath(), new File(folder, clientFiles[i].getName()).toPath());
        }
        // a registered computer: the device service reads its node id from its settings
        Files.write(new File(folder, "Lorlelin.txt").toPath(), "nodeID=7316\n".getBytes("ISO-8859-1"),
                StandardOpenOption.APPEND);

        File deviceLog = new File(folder, "device-service.log");
        File userLog = new File(folder, "user-app.log");
        deviceService = start(folder, "lorlelin.webTop.client.apps.WebtopClientApp", deviceLog);
        userApp = start(folder, "lorlelin.webTop.client.apps.main.MainUserApp", userLog);
        String answer = null;
        while (answer == null) {
            assertTrue("the device service ended, see " + deviceLog, deviceService.isAlive());
            assertTrue("the user application ended, see " + userLog, userApp.isAlive());
            Thread.sleep(500);
            String text = new String(Files.readAllBytes(userLog.toPath()), "ISO-8859-1");
            int at = text.indexOf("test#: 800 nodeID: ");
            if (at != -1 && text.indexOf(' ', at + 19) != -1) {
                answer = text.substring(at, text.indexOf(' ', at + 19));
            }
        }
        assertEquals("test#: 800 nodeID: 7316", answer);
    }

    @Test
    public void theProxyCredentialsOfTheSettingsGoToAProxyOnly() throws Exception {
        // as the user application's proxy set-up does with the settings file's user and password
        File settings = File.createTempFile("ProxySettings", ".txt");
        settings.deleteOnExit();
        lorlelin.util.a.PropertyProxySettings.propertyFileName = settings.getPath();
        lorlelin.util.a.PropertyProxySettings.getSingleton().setProxyUsername("proxyuser");
        lorlelin.util.a.PropertyProxySettings.getSingleton().setProxyPassword("proxypass");
        Authenticator.setDefault(new lorlelin.communication.client.b.ProxyAuthenticator());
        lorlelin.communication.client.b.ProxyAuthenticator.doAuthenticationFromFile = true;

        PasswordAuthentication proxy = Authenticator.requestPasswordAuthentication("proxy.example", null, 3128,
                "http", "proxy", "basic", new java.net.URL("http://www.example.com/"), Authenticator.RequestorType.PROXY);
        assertEquals("proxyuser", proxy.getUserName());
        assertEquals("proxypass", new String(proxy.getPassword()));
        // a web site that asks for a log-in of its own gets nothing
        assertNull(Authenticator.requestPasswordAuthentication("www.example.com", null, 80,
                "http", "site", "basic", new java.net.URL("http://www.example.com/"), Authenticator.RequestorType.SERVER));
    }

    @After
    public void stop() {
        if (userApp != null) {
            userApp.destroyForcibly();
        }
        if (deviceService != null) {
            deviceService.destroyForcibly();
        }
    }
}

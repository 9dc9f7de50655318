// Stand-in for the weather service's FTP server, which no machine here reaches: it serves the
// station files of a folder, as /data/observations/metar/stations/<ICAO>.TXT, to anonymous users
// on 127.0.0.1 port 21. The app keeps its host name; the JVM's hosts file maps it here.
package weatherservice;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class MetarFtpServer {

	public static FtpServer start(File stationsFolder) throws IOException, FtpException {
		Path root = Files.createTempDirectory("metar-ftp");
		Path metar = Files.createDirectories(root.resolve("data/observations/metar"));
		Files.createSymbolicLink(metar.resolve("stations"), stationsFolder.getAbsoluteFile().toPath());

		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress("127.0.0.1");
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());

		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		// Each of the app's workers holds a connection while it runs, three with each batch.
		ConnectionConfigFactory connections = new ConnectionConfigFactory();
		connections.setMaxLogins(1000);
		connections.setMaxAnonymousLogins(1000);
		connections.setAnonymousLoginEnabled(true);
		factory.setConnectionConfig(connections.createConnectionConfig());
		BaseUser anonymous = new BaseUser();
		anonymous.setName("anonymous");
		anonymous.setHomeDirectory(root.toString());
		factory.getUserManager().save(anonymous);

		FtpServer server = factory.createServer();
		server.start();
		return server;
	}
}

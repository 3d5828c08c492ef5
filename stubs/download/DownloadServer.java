package download;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jetty.http.content.HttpContent;
import org.eclipse.jetty.http.content.ResourceHttpContentFactory;
import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;

/**
 * Stand-in for the download server: serves a folder on 127.0.0.1:8080, Range requests included,
 * reading the folder afresh on each request.
 * The list is the folder's android_update/resources_jyws.xml, the zips sit beside it.
 */
public class DownloadServer {

	private final Server server = new Server(new java.net.InetSocketAddress("127.0.0.1", 8080));

	public DownloadServer(Path folder) {
		ResourceHandler handler = new ResourceHandler() {
			// no cache: each request reads the folder as it is now
			@Override
			protected HttpContent.Factory newHttpContentFactory(ByteBufferPool.Sized bufferPool) {
				return new ResourceHttpContentFactory(getBaseResource(), getMimeTypes(), bufferPool);
			}
		};
		handler.setBaseResource(ResourceFactory.of(handler).newResource(folder));
		server.setHandler(handler);
	}

	public DownloadServer start() throws Exception {
		server.start();
		return this;
	}

	public void stop() throws Exception {
		server.stop();
	}

	public static void main(String[] args) throws Exception {
		new DownloadServer(Paths.get(args[0])).start().server.join();
	}
}

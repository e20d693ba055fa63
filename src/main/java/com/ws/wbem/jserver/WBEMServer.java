/*
 * Starts the server in a fixed order and stops it in the reverse one. It attaches a rotating log
 * file and publishes itself as the running server. It then fills the internal provider from the
 * bundled repository data, registers and initializes the two services, registers the providers,
 * and starts the e-mail indication handler from its stored settings instance. close undoes these
 * steps, detaching the log handler last so the stop message still reaches the file, and main keeps
 * the process alive until JVM shutdown.
 */
package com.ws.wbem.jserver;

import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;
import com.ws.wbem.profiles.dmtf.indications.IndicationSubscriptionProvider;
import com.ws.wbem.profiles.dmtf.recordlog.JLogEntryImpl;
import com.ws.wbem.profiles.dmtf.recordlog.JLogEntryProvider;
import com.ws.wbem.profiles.dmtf.recordlog.RecordLogProfileUtils;
import com.ws.wbem.server.adapters.ih.smtp.EMailIndicationHandler;
import com.ws.wbem.server.services.discovery.slp.SLPDiscoveryService;
import com.ws.wbem.server.services.indication.EventService;

import java.io.File;
import java.io.InputStream;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;

/**
 * The WBEM server: loads the repository data, registers the services and the providers, starts the e-mail
 * indication handler and closes them all on shutdown. In-process clients use its handle.
 */
public class WBEMServer {

	private static final Logger LOGGER = Logger.getLogger("com.ws.wbem.jserver");

	/**
	 * Names paired by index with the services built in the constructor; close removes them from
	 * the end back, so the indication service is closed last.
	 */
	private static final String[] SERVICES = {"Indication", "SLPDiscovery"};

	private static WBEMServer sServer;

	private final InternalProvider mInternalProvider = new InternalProvider();

	private final JServerProviderHandle mHandle = new JServerProviderHandle(mInternalProvider);

	private final FileHandler mLogHandler;

	private final EMailIndicationHandler mEMailHandler;

	public WBEMServer() throws Exception {
		File logDirectory = new File(RecordLogProfileUtils.getLogFileDirectory());
		logDirectory.mkdirs();
		// At most five files, jserver0.log to jserver4.log, each rotated at 1 << 20 = 1048576
		// bytes.
		mLogHandler = new FileHandler(new File(logDirectory, "jserver%g.log").getPath(), 1 << 20, 5);
		LOGGER.addHandler(mLogHandler);
		// Must come before the providers are created below: their base class reads the handle and
		// the internal provider through getServer in its field initializers, which would find null
		// otherwise.
		sServer = this;

		// The repository instances reach the internal provider before any service or provider
		// starts, so those see them from their first call.
		try (InputStream in = WBEMServer.class.getResourceAsStream("/repository.xml")) {
			for (CIMInstance instance : RepositoryData.load(in)) {
				mInternalProvider.createInstance(instance);
			}
		}

		EventService eventService = new EventService();
		JServerService[] services = {eventService, new SLPDiscoveryService()};
		for (int i = 0; i < SERVICES.length; i++) {
			JServerServiceAdapterFactory.registerService(SERVICES[i], services[i]);
			// Each service is registered under its name before it is initialized with the server,
			// its handle and the shared logger.
			services[i].initialize(this, mHandle, LOGGER);
		}

		registerProvider("CIM_IndicationSubscription", new IndicationSubscriptionProvider());
		registerProvider(JServerSettings.replaceSchemaClassName("WS_" + JLogEntryImpl.CLASSNAME), new JLogEntryProvider());

		mEMailHandler = new EMailIndicationHandler();
		mEMailHandler.initialize(mHandle);
		eventService.addIndicationHandler(mEMailHandler);
		String handlerClass = JServerSettings.replaceSchemaClassName("WS_EMailIndicationHandler");
		CloseableIterator<CIMInstance> handlers = mHandle.enumerateInstances(new CIMObjectPath(null, null, null,
		    JServerProperties.getInteropNamespace(), handlerClass, null), null);
		// Only the first settings instance found in the interop namespace starts the handler;
		// without one the handler stays added to the event service but is not started.
		if (handlers.hasNext()) {
			mEMailHandler.start(handlers.next());
		} else {
			LOGGER.warning("No " + handlerClass + " instance: the e-mail indication handler is not started");
		}
		LOGGER.info("JServer started, base directory " + new File(JServerProperties.getBasedir()).getAbsolutePath());
	}

	/** The running server. */
	public static WBEMServer getServer() {
		return sServer;
	}

	public JServerProviderHandle getHandle() {
		return mHandle;
	}

	public InternalProvider getInternalProvider() {
		return mInternalProvider;
	}

	/**
	 * Registers the provider first, then initializes it with the server's handle.
	 */
	private void registerProvider(String className, BaseInstanceProvider provider) throws Exception {
		mHandle.registerProvider(className, provider);
		provider.initialize(mHandle);
	}

	public void close() {
		mEMailHandler.stop();
		mEMailHandler.shutdown();
		// Reverse of the registration order; removeService returns the service, which is then
		// closed.
		for (int i = SERVICES.length - 1; i >= 0; i--) {
			JServerServiceAdapterFactory.removeService(SERVICES[i]).close();
		}
		LOGGER.info("JServer stopped");
		// Detached only after the last message, so that message is still written to the file.
		LOGGER.removeHandler(mLogHandler);
		mLogHandler.close();
	}

	public static void main(String[] args) throws Exception {
		WBEMServer server = new WBEMServer();
		Runtime.getRuntime().addShutdownHook(new Thread(server::close));
		// Joining the current thread blocks for good; the process ends only through JVM shutdown,
		// which runs close from the hook.
		Thread.currentThread().join();
	}
}

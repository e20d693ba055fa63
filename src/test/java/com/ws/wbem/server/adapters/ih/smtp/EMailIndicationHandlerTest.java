/*
 * Tests the e-mail indication handler on the fixture server. Each subscription joins a shared WQL
 * filter on CIM_InstCreation to a mailto listener, so creating instances in root/cimv2 sends mail
 * to an in-process GreenMail SMTP server. Some tests drive a separately built handler through
 * initialize, start, deliverEvent and shutdown. One checks what the handler logs when its setting
 * data is missing or incomplete. The last two make every delivery fail and check that the
 * subscription is then removed or disabled, as SubscriptionRemovalAction selects.
 */
package com.ws.wbem.server.adapters.ih.smtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.ws.wbem.jserver.JServerServiceAdapterFactory;
import com.ws.wbem.jserver.ServerFixture;
import com.ws.wbem.server.services.indication.EventService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.mail.internet.MimeMessage;
import javax.wbem.WBEMException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EMailIndicationHandlerTest extends ServerFixture {

	/**
	 * This is the handler the running event service uses, so changes to its retry settings reach
	 * real deliveries.
	 */
	private EMailIndicationHandler mHandler;

	private CIMObjectPath mFilter;

	@BeforeEach
	void setUp() throws Exception {
		EventService events = (EventService) JServerServiceAdapterFactory.getService("Indication");
		mHandler = (EMailIndicationHandler) events.getIndicationHandler("CIM_ListenerDestination");
		// One filter serves every subscription made in a test.
		mFilter = mHandle.createInstance(filter("localhost", "created", "SELECT * FROM CIM_InstCreation", "WQL",
		    "root/cimv2"));
	}

	private CIMObjectPath subscribe(String mailbox) throws WBEMException {
		// The mailbox name is both the listener key and the local part of the mailto address, so
		// each recipient identifies its subscription.
		CIMObjectPath listener = mHandle.createInstance(listener(mailbox, "mailto:" + mailbox + "@localhost", 1));
		return mHandle.createInstance(subscription(INTEROP, mFilter, listener));
	}

	private void createServices(String... names) throws WBEMException {
		for (String name : names) {
			mHandle.createInstance(instance("root/cimv2", "CIM_Service", key("Name", name)));
		}
	}

	@Test
	void mailsIndicationsToEachListener() throws Exception {
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
		smtp.start();
		try {
			subscribe("ops");
			subscribe("dev");
			createServices("web", "db");
			// Two subscriptions times two created services gives four mails, waited for up to 20
			// s.
			assertTrue(smtp.waitForIncomingEmail(20000, 4));
			Set<String> received = new TreeSet<String>();
			for (MimeMessage mail : smtp.getReceivedMessages()) {
				assertEquals("jserver@localhost", mail.getFrom()[0].toString());
				assertEquals("CIM Indication", mail.getSubject());
				String body = GreenMailUtil.getBody(mail);
				assertTrue(body.startsWith("instance of cim_instcreation {"), body);
				// The body is CIMInstance.toString of the indication. A nested instance is
				// indented by four spaces and gets no semicolon after its own "};", so an embedded
				// instance shows as "    };" and never as ";;".
				assertTrue(body.contains("    };") && !body.contains(";;"), body);
				// The greedy leading .* makes the pattern capture the last Name = "..." in the
				// body, which must be the created service's name. Pairing it with the recipient
				// lets the set show each mailbox getting each service.
				received.add(mail.getAllRecipients()[0] + " " + body.replaceAll("(?s).*Name = \"(\\w+)\".*", "$1"));
			}
			assertEquals(Set.of("ops@localhost web", "ops@localhost db", "dev@localhost web", "dev@localhost db"),
			    received);
		} finally {
			smtp.stop();
		}
	}

	@Test
	void mailsToMoreDestinationsThanDeliveryThreads() throws Exception {
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
		smtp.start();
		try {
			// All 41 listeners must get a mail for one creation, within 30 s.
			for (int i = 0; i < 41; i++) {
				subscribe("ops" + i);
			}
			createServices("web");
			assertTrue(smtp.waitForIncomingEmail(30000, 41));
		} finally {
			smtp.stop();
		}
	}

	@Test
	void sendsThroughItsOwnSMTPServer() throws Exception {
		// Port 3026 is not the test SMTP port the other tests use, so mail arrives only if the
		// handler takes smtpPort from its setting data.
		GreenMail smtp = new GreenMail(new ServerSetup(3026, "localhost", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		EMailIndicationHandler handler = new EMailIndicationHandler();
		try {
			// The setting data is changed before initialize and start, so start reads port 3026.
			mHandle.modifyInstance(instance(INTEROP, "WS_EMailIndicationHandlerSettingData", key("InstanceID", "EMail"),
			    property("smtpPort", "3026")), null);
			handler.initialize(mHandle);
			handler.start(mHandle.getInstance(path(INTEROP, "WS_EMailIndicationHandler", key("Name", "EMail")), null));
			CIMInstance listener = listener("ops", "mailto:ops@localhost", 1);
			// Any instance will do for content, so the listener serves as indication, listener and
			// subscription.
			handler.deliverEvent(listener, listener, listener);
			assertTrue(smtp.waitForIncomingEmail(20000, 1));
		} finally {
			handler.shutdown();
			smtp.stop();
		}
	}

	@Test
	void staysStoppedWithoutSettingData() throws Exception {
		// These are the messages logged on the com.ws.wbem.jserver logger while the handler runs.
		List<String> logged = new ArrayList<String>();
		Handler capture = new Handler() {
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger.getLogger("com.ws.wbem.jserver").addHandler(capture);
		EMailIndicationHandler handler = new EMailIndicationHandler();
		try {
			handler.initialize(mHandle);
			// This instance is never stored on the server, so start finds no associated setting
			// data and the handler stays stopped. The deliverEvent that follows must then log the
			// stopped message.
			handler.start(instance(INTEROP, "WS_EMailIndicationHandler", key("Name", "unset")));
			CIMInstance listener = listener("ops", "mailto:ops@localhost", 1);
			handler.deliverEvent(listener, listener, listener);
			// A null smtpHost makes the second start log that the hostname could not be read.
			mHandle.modifyInstance(instance(INTEROP, "WS_EMailIndicationHandlerSettingData", key("InstanceID", "EMail"),
			    property("smtpHost", null)), null);
			handler.start(mHandle.getInstance(path(INTEROP, "WS_EMailIndicationHandler", key("Name",
			    "EMail")), null));
		} finally {
			handler.shutdown();
			// The handler is removed so later tests don't keep collecting records.
			Logger.getLogger("com.ws.wbem.jserver").removeHandler(capture);
		}
		// Messages are matched by their exact logged text, spelling included.
		assertTrue(logged.stream().anyMatch(m -> m.contains("could not find it's associated SettingData")), logged
		    .toString());
		assertTrue(logged.contains("Tried to deliver HTTP Indication but service is stopped"), logged.toString());
		assertTrue(logged.stream().anyMatch(m -> m.startsWith("Could not get smtp Hostname")), logged.toString());
	}

	/** With no SMTP server, after one retry, two failed indications act on the subscription. */
	private CIMObjectPath failDeliveries(int subscriptionRemovalAction) throws Exception {
		mHandle.modifyInstance(instance(INTEROP, "CIM_IndicationService", key("Name", "JServer Indication Service"),
		    property("DeliveryRetryAttempts", new UnsignedInteger16(1)), property("DeliveryRetryInterval",
		        new UnsignedInteger32(0)), property("SubscriptionRemovalAction", new UnsignedInteger16(
		        subscriptionRemovalAction))), null);
		// The running handler reads the changed CIM_IndicationService values only after this
		// refresh.
		mHandler.refreshIndicationServiceValues();
		CIMObjectPath subscription = subscribe("ops");
		createServices("web", "db");
		return subscription;
	}

	@Test
	void removesSubscriptionAfterFailedRetries() throws Exception {
		CIMObjectPath subscription = failDeliveries(2);
		// This polls for up to 200 × 100 ms = 20 s until the subscription path enumerates nothing.
		for (int i = 0; i < 200 && mHandle.enumerateInstances(subscription, null).hasNext(); i++) {
			Thread.sleep(100);
		}
		assertTrue(!mHandle.enumerateInstances(subscription, null).hasNext());
	}

	@Test
	void disablesSubscriptionAfterFailedRetries() throws Exception {
		CIMObjectPath subscription = failDeliveries(3);
		// With action 3, SubscriptionState must reach 4 within the same 20 s polling limit.
		UnsignedInteger16 disabled = new UnsignedInteger16(4);
		for (int i = 0; i < 200 && !disabled.equals(mHandle.getInstance(subscription, null).getPropertyValue(
		    "SubscriptionState")); i++) {
			Thread.sleep(100);
		}
		assertEquals(disabled, mHandle.getInstance(subscription, null).getPropertyValue("SubscriptionState"));
	}
}

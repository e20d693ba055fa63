package com.ws.wbem.server.adapters.ih.smtp;

import com.ws.wbem.server.adapters.ih.common.IndicationHandler;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Indication handler that knows how to send 'email' to SMTP servers
 * supporting various protocols: smtps, tls, and plain connections.
 */
public class EMailIndicationHandler extends IndicationHandler
{

  private final static String CPN_MANAGEDELEMENT = "ManagedElement";

  private final static String CPN_SETTINGDATA = "SettingData";

  private final static String CN_ELEMENTSETTINGDATA =
      "WS_EMailIndicationHandlerSettingDataSetting";

  private final static String CN_SETTINGDATA =
      "WS_EMailIndicationHandlerSettingData";

  private final static String CPN_SMTPUSERNAME = "smtpUsername";

  private final static String CPN_SMTPPASSWORD = "smtpPassword";

  private final static String CPN_PROTOCOL = "protocol";

  private final static String CPN_SMTPHOST = "smtpHost";

  private final static String CPN_SMTPPORT = "smtpPort";

  private final static String CPN_FROM = "emailFrom";

  private final static String CPN_SUBJECT = "emailSubject";

  /** DEFAULT SECURE SMTP PORT */
  private final static String DEFAULT_PORT_SMTP_SECURE = "465";

  private final static String PROTOCOL_SMTPS = "smtps";

  private final static String PROTOCOL_TLS = "tls";

  private final static String SMTP = "SMTP";

  /** Session for sending emails to the specified smtp host */
  private Session mSession;

  /** From this address */
  private String mMsgFrom;

  /** Message Subject */
  private String mMsgSubject;

  public String getClassName()
  {
    return "CIM_ListenerDestination";
  }

  @Override
  public void start(CIMInstance callingInstance)
  {
    super.start(callingInstance);

    // Initialize email session
    if (!initSession())
    {
      // A handler whose session could not be built is stopped right after starting, since delivery
      // depends on mSession.
      stop();
    }
  }

  @Override
  protected DeliveryStatus deliverIndication(Object destinationObject,
    CIMInstance currentIndication)
  {
    // Stays SUCCESSFUL unless a MessagingException is caught below.
    DeliveryStatus status = DeliveryStatus.SUCCESSFUL;
    try
    {
      // Create an email message.
      Message message = new MimeMessage(mSession);

      // Set the email message from line, if it exists.
      if (null != mMsgFrom)
      {
        message.setFrom(new InternetAddress(mMsgFrom));
      }

      // Set the email destinations, to lines.
      message.setRecipients(Message.RecipientType.TO, InternetAddress
        .parse((String)destinationObject));

      // Set the email message subject line, if it exists.
      if (null != mMsgSubject)
      {
        message.setSubject(mMsgSubject);
      }

      // Set the message text.
      message.setText(currentIndication.toString());

      // Send the message.
      Transport.send(message);
    } catch (MessagingException e)
    {
      // update the delivery status to unsuccessful
      mLogger.log(Level.SEVERE,
        "Caught exception when trying to deliver indication to " + SMTP
            + ":" + destinationObject, e);
      // An address that fails to parse is also a MessagingException, so it ends here as
      // UNSUCCESSFUL instead of propagating.
      status = DeliveryStatus.UNSUCCESSFUL;
    }
    return status;
  }

  @Override
  protected Object getDestinationObject(String destination)
  {
    return destination.regionMatches(true, 0, "mailto:", 0, 7) ? destination.substring(7) : destination;
  }

  @Override
  public void initialize(ProviderHandle providerInformation)
  {
    super.initialize(providerInformation);
  }

  /**
   * Initializes the email session. Creates the email session with the specified
   * email hostname and port from the associated SettingData instance saved to
   * the repository.
   * 
   * @return true when successful false when failed to create session
   */
  private boolean initSession()
  {
    boolean status = true;
    CIMInstance settingData;
    Authenticator auth = null;
    String emailHostname = null;
    String emailPort = null;
    String userName = null;
    String password = null;
    Properties properties = new Properties();

    try
    {
      @SuppressWarnings("unchecked")
      Iterator<CIMInstance> instances =
          mWBEMClient.associatorInstances(mInstIndicationHandler
            .getObjectPath(), CN_ELEMENTSETTINGDATA, CN_SETTINGDATA,
            CPN_MANAGEDELEMENT, CPN_SETTINGDATA, null);

      // Only the first associated SettingData instance is used; any further ones are ignored.
      if (instances.hasNext())
      {
        CIMObjectPath op = instances.next().getObjectPath();
        // Reads the full instance by its path before any property is taken from it.
        settingData = mInternalProvider.getInstance(op, null);

        // retrieve smtp hostname
        emailHostname =
            (String)settingData.getPropertyValue(CPN_SMTPHOST);

        // Without a host no session is created, and initSession returns false.
        if (null != emailHostname)
        {
          properties.put("mail.smtp.host", emailHostname);

          // retrieve protocol choice
          String emailProtocol =
              (String)settingData.getPropertyValue(CPN_PROTOCOL);

          // The protocol is compared ignoring case; null or any other value adds neither flag and
          // leaves a plain connection.
          if (PROTOCOL_SMTPS.equalsIgnoreCase(emailProtocol))
          {
            properties.put("mail.smtp.ssl.enable", "true");
          } else if (PROTOCOL_TLS.equalsIgnoreCase(emailProtocol))
          {
            properties.put("mail.smtp.starttls.enable", "true");
          }

          // retrieve smtp port
          emailPort =
              (String)settingData.getPropertyValue(CPN_SMTPPORT);

          // With no port given, 465 is used whatever the protocol, including "tls" and plain
          // connections.
          if (null == emailPort)
          {
            // If a port was not provided use the default secure port.
            properties.put("mail.smtp.port",
              DEFAULT_PORT_SMTP_SECURE);
          } else
          {
            properties.put("mail.smtp.port", emailPort);
          }

          // retrieve username and password if they exist
          password =
              (String)settingData.getPropertyValue(CPN_SMTPPASSWORD);
          userName =
              (String)settingData.getPropertyValue(CPN_SMTPUSERNAME);

          // retrieve from field if it's defined.
          mMsgFrom =
              (String)settingData.getPropertyValue(CPN_FROM);

          // retrieve Subject field if it's defined.
          mMsgSubject =
              (String)settingData.getPropertyValue(CPN_SUBJECT);

          // SMTP auth is switched on only when a username exists; a password without a username is
          // ignored, and a username without a password hands a null password to the authenticator.
          if (null != userName)
          {
            // Login required - going to login as this 'user'
            properties.put("mail.smtp.auth", "true");
            // Final copies are needed because the anonymous authenticator captures them.
            final String smtpUserName = userName;
            final String smtpPassword = password;
            auth = new javax.mail.Authenticator() {
              protected PasswordAuthentication getPasswordAuthentication()
              {
                return new PasswordAuthentication(smtpUserName,
                  smtpPassword);
              }
            };
          }
          // Sender and subject must be read before this point, because deliverIndication relies on
          // them together with the session.
          mSession = Session.getInstance(properties, auth);
        } else
        {
          mLogger
            .severe("Could not get smtp Hostname from EmailIndicationHandler instance.  Cannot start EmailIndicationHandler");
          status = false;
        }
      } else
      {
        mLogger
          .severe("Could not start EMail Indication handler because this handler could not find it's associated SettingData information");
        status = false;
      }
    } catch (WBEMException e)
    {
      mLogger
        .log(
          Level.SEVERE,
          "Could not start EMail Indication handler because an exception was thrown when this adapter was trying to find it's associated SettingData",
          e);
      status = false;
    }

    return status;
  }

}

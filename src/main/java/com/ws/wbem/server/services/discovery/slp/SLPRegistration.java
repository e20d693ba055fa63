package com.ws.wbem.server.services.discovery.slp;

import ch.ethz.iks.slp.ServiceLocationException;
import ch.ethz.iks.slp.ServiceLocationManager;
import ch.ethz.iks.slp.ServiceURL;

import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**********************************************************************************************************************
 * WBEM Services - Web Based Enterprise Management
 *
 * SLP Registration class.
 **********************************************************************************************************************/
public final class SLPRegistration {

  /**
   * Static, so every instance shares one logger, and constructing a new SLPRegistration replaces
   * it for all of them.
   */
  private static Logger mLogger;

  public SLPRegistration(Logger logger) {
    setLogger(logger);
  }

  /**
   * Removes the registration from the SLP server
   *
   * @param serviceURL The service URL to deregister.
   * @return An integer return code ( 0: Service was successfully de-registered.
   *         1: Exception occured while deregistering the service. )
   */
  public int deRegisterService(String serviceURL) {
    int ret = 0;
    try {
      // Only ServiceLocationException is caught here; anything else thrown reaches the caller,
      // unlike in registerService.
      ServiceLocationManager.getAdvertiser(Locale.getDefault()).deregister(new ServiceURL(serviceURL, 60));
    } catch (ServiceLocationException e) {
      mLogger.log(Level.SEVERE, "Excepiton occurred while deregistering SLP,", e);
      ret = 1;
    }
    return ret;
  }

  /**
   * Registers the service with the SLP server
   *
   * @param serviceURL The service URL to register.
   * @param attrString The attribute string.
   * @param lifetime The lifetime of the service.
   * @return An integer return code ( 0: Service was successfully registered.
   *         1: Exception occured while registering the service. )
   */
  public int registerService(String serviceURL, String attrString, int lifetime) {
    int ret = 0;
    try {
      // set up the attributes
      Hashtable attributes = new Hashtable();
      int startIndex = 0;
      int attrLength = 0;
      int endIndex = 0;

      if (attrString != null) {
        attrLength = attrString.length();

        // Example: "(a=1),(b=2)" (length 11) yields "a=1" from 1 to 4, then "b=2" from 7 to 10.
        // The loop stops because 10 + 1 equals the length. The comma between pairs is passed over
        // by the next search for '('.
        do {
          // Get the starting index
          startIndex = attrString.indexOf("(", startIndex);
          if (startIndex == -1) {
            // Also reached for "" and for trailing text after the last ')'. Pairs already read are
            // kept, and registration still goes ahead.
            mLogger.log(Level.SEVERE, "The attribute ({0}) is missing a '('.", attrString);
            break;
          } else {
            startIndex++;
          }

          // Get the ending index
          endIndex = attrString.indexOf(")", startIndex);
          if (endIndex == -1) {
            mLogger.log(Level.SEVERE, "The attribute ({0}) is missing a ')'.", attrString);
            break;
          }

          // Add the attribute and it's value to the HashTable.
          String attribute = attrString.substring(startIndex, endIndex);
          // The next attribute is searched for after this one's closing ')'.
          startIndex = endIndex;
          StringTokenizer tokens = new StringTokenizer(attribute, "=");
          // Only the name is trimmed. With no text after "=", the second nextToken throws
          // NoSuchElementException, which is caught below, and nothing is registered. Text after a
          // second "=" is dropped. A repeated name keeps its last value.
          attributes.put(tokens.nextToken().trim(), tokens.nextToken());
        } while ((endIndex + 1) != attrLength);
      }

      // Make a registration request.
      ServiceLocationManager.getAdvertiser(Locale.getDefault()).register(new ServiceURL(serviceURL, lifetime),
              attributes);

    } catch (ServiceLocationException e) {
      mLogger.log(Level.SEVERE, "Exception occurred while registering with SLP", e);
      ret = 1;
    } catch (Throwable t) {
      // Printed rather than logged; the call still returns 1.
      t.printStackTrace();
      ret = 1;
    }
    return ret;
  }

  /**
   * Set the Logger to be used.
   *
   * @param logger The logger to set.
   */
  private static void setLogger(Logger logger) {
    SLPRegistration.mLogger = logger;
  }

}

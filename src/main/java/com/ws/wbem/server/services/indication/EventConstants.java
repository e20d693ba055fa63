/*
 * Defines shared string constants that hold lowercase CIM class names for class and instance
 * lifecycle indications and for indication filters, subscriptions and listener destinations.
 */
package com.ws.wbem.server.services.indication;

public class EventConstants {
  
  /**
   * All values are lowercase, so an equals comparison matches them only against a lowercased class
   * name.
   */
  public static final String CN_CLASSCREATION = "cim_classcreation";
  public static final String CN_CLASSDELETION = "cim_classdeletion";
  public static final String CN_CLASSMODIFICATION = "cim_classmodification";
  
  public static final String CN_INDICATIONFILTER = "cim_indicationfilter";
  public static final String CN_INDICATIONSUBSCRIPTION = "cim_indicationsubscription";
  public static final String CN_INSTANCECREATION = "cim_instcreation";
  public static final String CN_INSTANCEDELETION = "cim_instdeletion";
  public static final String CN_INSTANCEMETHODCALL = "cim_instmethodcall";
  public static final String CN_INSTANCEMODIFICATION = "cim_instmodification";
  public static final String CN_INSTANCEREAD = "cim_instread";
  public static final String CN_LISTENERDESTINATION = "cim_listenerdestination";
}

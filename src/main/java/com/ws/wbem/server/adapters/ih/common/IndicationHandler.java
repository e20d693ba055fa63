/*
 * Queues CIM indications per listener destination and delivers them on a shared pool of 40
 * threads, using subclass hooks for the actual sending, with retries; when delivery keeps failing,
 * it removes or disables the subscriptions behind them. deliverEvent puts each indication in a
 * per-destination queue held in currentIndicationsMap and starts a DeliverIndicationTask only when
 * it creates that queue. The task drains the queue and drops its map entry when idle, under the
 * same map lock. Failures go to deliveryFailure, which records a subscription in
 * mFailedSubscriptionHash the first time and acts on the second, while
 * FailedSubscriptionMonitorTask forgets records older than the removal interval. initialize must
 * supply the client before start, which sets mStarted and loads retry settings; stop only blocks
 * new events, and shutdown ends the monitor and the pool.
 */
package com.ws.wbem.server.adapters.ih.common;

import com.ws.utilities.CipherUtilities;
import com.ws.wbem.client.adapter.common.TLSInfo;
import com.ws.wbem.jserver.DaemonThreadFactory;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.profiles.common.WSBaseProvider;
import com.ws.wbem.server.services.indication.IndicationDeliveryInfo;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.WBEMClient;
import javax.wbem.provider.ProviderHandle;

public abstract class IndicationHandler extends WSBaseProvider implements com.ws.wbem.jserver.IndicationHandler 
{
    // Enums available for the SubscriptionRemovalAction property of the
    // CIM_IndicationService class
    private final int SUBSCRIPTION_REMOVAL_ACTION_REMOVE    = 2;
    private final int SUBSCRIPTION_REMOVAL_ACTION_DISABLE   = 3;
    // Enums available for the SubscriptionState property of the
    // CIM_IndicationSubscription class
    private final int SUBSCRIPTION_STATE_DISABLE = 4;
    
    // Defaults for parameters of the indication service
    protected final int DEFAULT_RETRIES = 3;
    /**
     * Seconds slept between retries of the same indication; the task multiplies it by 1000 before
     * sleeping.
     */
    protected final int DEFAULT_RETRY_WAIT = 30; // Seconds
    protected final int DEFAULT_SUBSCRIPTION_REMOVAL_ACTION = SUBSCRIPTION_REMOVAL_ACTION_REMOVE;
    /**
     * 2,592,000 seconds is 30 days of 86,400 seconds, and the factor 1000 turns that into
     * 2,592,000,000 milliseconds.
     */
    protected final long DEFAULT_SUBSCRIPTION_REMOVAL_TIME_INTERVAL = 2592000L * 1000; // Milliseconds = 30 Days
   
    // Actual values of the Reliable Indication parameters used by this indication handler.
    protected int mRetries = DEFAULT_RETRIES;
    protected int mRetryWait = DEFAULT_RETRY_WAIT;
    protected int mSubscriptionRemovalAction = DEFAULT_SUBSCRIPTION_REMOVAL_ACTION;
    protected int mClientTimeout = 3000;
    
    // Property names associated with indications
    public static final String CPN_DESTINATION                          = "Destination";
    public static final String CPN_DELIVERYRETRYATTEMPTS                = "DeliveryRetryAttempts";
    public static final String CPN_DELIVERYRETRYINTERVAL                = "DeliveryRetryInterval";
    public static final String CPN_SUBSCRIPTIONREMOVALACTION            = "SubscriptionRemovalAction";
    public static final String CPN_SUBSCRIPTIONREMOVALTIMEINTERVAL      = "SubscriptionRemovalTimeInterval";
    public static final String CPN_SUBSCRIPTIONSTATE                    = "SubscriptionState";

    // Logger
    protected final Logger mLogger;
    
    // Flag indicating if the indication handler has been started
    protected boolean mStarted;

    /**
     * Set by initialize and used for the service lookup and for reading, deleting and modifying
     * subscriptions, so initialize has to run before start or any failure handling.
     */
    protected WBEMClient mWBEMClient;

    /**
     * The handler instance passed to start; refreshTLSInfo follows its associations to find TLS
     * settings.
     */
    protected CIMInstance mInstIndicationHandler;

    /**
     * Maps a destination URI to its pending deliveries. An entry exists only while a
     * DeliverIndicationTask owns that queue, and the map is read and changed under its own lock so
     * that adding an event and retiring a queue cannot interleave.
     */
    protected final Map <String, LinkedBlockingQueue<IndicationDeliveryInfo>> currentIndicationsMap;

    /**
     * Subscriptions that have failed once and not yet expired; a second failure while the entry is
     * present triggers removal or disabling.
     */
    protected final Map <CIMObjectPath, FailedSubscriptionInfo> mFailedSubscriptionHash;
    /**
     * Milliseconds a first failure is remembered; a second failure counts only if it arrives
     * within this window.
     */
    protected long mSubscriptionRemovalTimeInterval = DEFAULT_SUBSCRIPTION_REMOVAL_TIME_INTERVAL;

    // Set maximix of delivery threads to 40
    private static final int DELIVERY_THREADS = 40;
    /**
     * Shared by all delivery tasks and the failure monitor; the monitor holds one thread for as
     * long as it runs, so at most 39 destinations are served at a time and further tasks wait in
     * the pool queue.
     */
    private final ThreadPoolExecutor deliveryExecutor;
    
    private final FailedSubscriptionMonitorTask mFailedSubscriptionMonitorTask;
    
    private final String CN_INDICATIONSERVICE = "CIM_IndicationService";
    
    /**
     * Built by refreshTLSInfo and left null whenever the settings are missing, invalid or cannot
     * be decrypted.
     */
    protected TLSInfo mTLSInfo;
    
    public IndicationHandler()
    {
        mStarted = false;
        mLogger = Logger.getLogger( "com.ws.wbem.jserver" );
        currentIndicationsMap = Collections
                                .synchronizedMap( new HashMap <String, LinkedBlockingQueue<IndicationDeliveryInfo>>() );
        // Core and maximum sizes are equal and the work queue is unbounded, so tasks beyond the
        // free threads wait in line instead of being rejected.
        deliveryExecutor = new ThreadPoolExecutor( DELIVERY_THREADS, DELIVERY_THREADS, 1,
                                                   TimeUnit.MINUTES,
                                                   new LinkedBlockingQueue<Runnable>(),
                                                   new DaemonThreadFactory() );
        // With core timeout enabled, any thread left idle for the one-minute keep-alive ends, so
        // an idle handler holds only the monitor's thread.
        deliveryExecutor.allowCoreThreadTimeOut( true );
        mFailedSubscriptionHash = Collections
                                          .synchronizedMap( new HashMap <CIMObjectPath, FailedSubscriptionInfo>() );
        mFailedSubscriptionMonitorTask = new FailedSubscriptionMonitorTask();
        // The monitor starts here, before initialize or start, and runs until shutdown calls done.
        deliveryExecutor.execute( mFailedSubscriptionMonitorTask );
    }

    /**
     * Returns quietly when the handler is stopped, the indication is null or the listener has no
     * Destination. Otherwise it adds the indication, under a fresh random id, to the queue for
     * that URI. A new task is launched only if no queue existed, so each destination has at most
     * one active task and its indications are sent in arrival order.
     */
    public void deliverEvent( CIMInstance indication, CIMInstance listener, CIMInstance subscription ) 
    {
        if (!mStarted )
        {
            mLogger.severe( "Tried to deliver HTTP Indication but service is stopped" );
            return;
        }
            

        if ( indication == null )
        {
            mLogger.severe( "deliverIndication was called but the specified indication was null" );
            return;
        }
        
        // Get the destination uri
        String destinationURI = (String)listener.getPropertyValue( CPN_DESTINATION );
        if ( destinationURI == null )
        {
            mLogger.log( Level.SEVERE, "Cannot deliver event because \"Destination\" value of the listener instance is null:\n{0}",
                                           listener );
            return;
        }
        
        // Create the IndicationDeliveryInfo object for this indication
        IndicationDeliveryInfo deliveryInfo = new
                IndicationDeliveryInfo( UUID.randomUUID().toString(), indication, listener, subscription );
        
        
        // Get the queue (if it exists) that the indication needs to be delivered to
        // and add IndicationDeliveryInfo to it
        boolean createTask = false;
        LinkedBlockingQueue <IndicationDeliveryInfo> deliveryInfoQueue = null;
        // Locking on the synchronized map's own object makes the lookup and put atomic with the
        // task's final poll and removal, so an event is either seen by the running task or starts
        // a new one.
        synchronized (currentIndicationsMap) {
            deliveryInfoQueue = currentIndicationsMap.get( destinationURI );
            if ( null != deliveryInfoQueue ) {
                deliveryInfoQueue.add( deliveryInfo );
            } else {
                deliveryInfoQueue = new LinkedBlockingQueue <IndicationDeliveryInfo>();
                deliveryInfoQueue.add( deliveryInfo );
                currentIndicationsMap.put( destinationURI, deliveryInfoQueue );
                createTask = true;
            }
        } // synchronized (currentIndicationsMap
        
        // If the queue and the dlivery task did not exist then create it
        if ( createTask ) {
            DeliverIndicationTask deliverIndicationTask =
                    new DeliverIndicationTask( destinationURI, deliveryInfoQueue );

            deliveryExecutor.execute( deliverIndicationTask );
        }
    } // deliverEvent
    
    /**
     * Sends one indication to the object returned by getDestinationObject; only SUCCESSFUL counts
     * as delivered, and any other status is a failed attempt.
     */
    protected abstract DeliveryStatus deliverIndication( Object destObject, CIMInstance indication );
    
    /**
     * Runs once for each undelivered indication after its destination has used up its retries. The
     * first failure of a subscription is only recorded with failureTime; the next one within the
     * removal interval deletes or disables it, depending on mSubscriptionRemovalAction. Since the
     * task passes one timestamp for the whole drained queue, two queued indications from the same
     * subscription are enough to act at once.
     */
    protected synchronized void deliveryFailure( IndicationDeliveryInfo ind, long failureTime ) 
    {
        try 
        {
            if (  SUBSCRIPTION_REMOVAL_ACTION_REMOVE != mSubscriptionRemovalAction
                            && SUBSCRIPTION_REMOVAL_ACTION_DISABLE != mSubscriptionRemovalAction )
            {
                return;
            }
            
            // Get the object path of the subscription associated with the indication
            CIMInstance subInstance = ind.getSubscription();
            CIMObjectPath opSub = subInstance.getObjectPath();
    
            // Don't update the subscription if have already been deleted
            try 
            {
                // The result is discarded; this only checks that the subscription still exists.
                // Only CIM_ERR_NOT_FOUND stops the handling, and any other WBEMException is
                // ignored and processing continues.
                mWBEMClient.getInstance( opSub, null );
            } 
            catch ( WBEMException we ) 
            {
                if ( we.getID() == WBEMException.CIM_ERR_NOT_FOUND )
                    return;
            }
            mLogger.log( Level.FINEST,
                           "Indication from Subscription, {0}, has failed.  Check now many times",
                           new Object[] { opSub } );

            boolean removeSubscription = false;
            synchronized( mFailedSubscriptionHash ) 
            {
                // Removing the entry on the second failure means a third failure after that starts
                // the count over at one.
                if ( mFailedSubscriptionHash.containsKey( opSub ) ) 
                {
                    mFailedSubscriptionHash.remove( opSub );

                    // We have failed twice for this subscription in the timeframe so let act on it
                    mLogger.log( Level.FINEST, "Indication from Subscription, {0}, has failed twice", new Object[] { opSub } );

                    removeSubscription = true;
                } 
                else 
                {
                    // We have failed once for this subscription in this timeframe.
                    // Add it to hash and don't act on it just yet
                    mFailedSubscriptionHash.put( opSub, new FailedSubscriptionInfo( opSub, failureTime ) );
                }
            } // synchronize

            if ( removeSubscription )
            {
                if ( SUBSCRIPTION_REMOVAL_ACTION_REMOVE == mSubscriptionRemovalAction )
                {
                    try 
                    {
                        mLogger.log( Level.WARNING,
                                       "Indication Subscription, {0}, is being removed because indication could not be delivered",
                                       opSub );
                        mWBEMClient.deleteInstance( opSub );
                    } 
                    catch ( WBEMException e ) 
                    {
                        mLogger.log( Level.SEVERE,
                                       "Tried to delete IndicationSubscription:\n{0} because of a failed delivery but caught  WBEMException:\n\t{1}",
                                       new Object[] { opSub, e } );
                    }
                }
                else
                {
                    // Remove the SubscriptionState property from the Indication Subscription Instance
                    ArrayList <CIMProperty> alProps = new ArrayList <CIMProperty> ();
                    // The subscription instance carried with the indication is copied, not fetched
                    // again, with SubscriptionState left out case-insensitively so that exactly
                    // one such property remains after the new one is added.
                    for ( CIMProperty origProperty : subInstance.getProperties() ) 
                    {
                        if ( !origProperty.getName().equalsIgnoreCase( CPN_SUBSCRIPTIONSTATE ) )
                        {
                            alProps.add( origProperty );
                        }
                    }
                    
                    // Add the Subscription State property with a value of disable
                    alProps.add( new CIMProperty( CPN_SUBSCRIPTIONSTATE, CIMDataType.UINT16_T,
                                                  new UnsignedInteger16( SUBSCRIPTION_STATE_DISABLE ), false ) );
                    
                    subInstance = new CIMInstance( subInstance.getObjectPath(), alProps
                            .toArray( new CIMProperty[alProps.size()] ) );
                    
                    try 
                    {
                        mLogger.log( Level.WARNING,
                                       "Indication Subscription, {0}, is being disabled because indication could not be delivered",
                                       opSub );
                        // Only SubscriptionState is named in the property list, so the modify
                        // request changes that property alone.
                        mWBEMClient.modifyInstance( subInstance,
                                                    new String[] { CPN_SUBSCRIPTIONSTATE } );
                    } 
                    catch ( WBEMException e ) 
                    {
                        mLogger.log( Level.SEVERE,
                                      "Tried to set SubscriptionState to disabled for IndicationSubscription:\n{0}\n"
                                              + "but ModifyInstance method failed with exception: \n{1}",
                                      new Object[] { opSub, e } );
                    }
                } // else remove the subscription
            }
            else
            {
                mLogger.log( Level.FINEST,
                                "Indication Subscription, {0}, has failed for the first time. Don't delete it just yet",
                                opSub );
            } // else removeSubscription is true
        } 
        catch ( Throwable e ) 
        {
            mLogger.log( Level.SEVERE,
                           "Caught exception trying to handle failed indication delivery",
                           e );
        }
    } // deliveryFailure
    
    /**
     * Called once at the start of each task run with the destination URI; the result is passed
     * unchanged to every deliverIndication call for that run.
     */
    protected abstract Object getDestinationObject( String destination );

    public void initialize( ProviderHandle handle )
    {
        
        // The provider handle is stored as the client for every later CIM operation in this class.
        mWBEMClient = handle;
    } // initialize
    
    public void refreshIndicationServiceValues()
    {
        try
        {
            // Looks in the interop namespace, and only the first CIM_IndicationService instance
            // returned is used.
            CloseableIterator ci = mWBEMClient.enumerateInstances(
                                        new CIMObjectPath( null, null, null,
                                                            "interop",
                                                            CN_INDICATIONSERVICE,
                                                            null ),
                                        null );
            if ( ci.hasNext() )
            {
                refreshIndicationServiceValues( (CIMInstance) ci.next() );
            }
        }
        catch ( WBEMException we )
        {
            mLogger.log( Level.INFO, 
            "Caught exception trying to retrieve indication service to get ReliableIndications values",
            we );
            // On failure only retries and retry wait go back to defaults; the removal action and
            // interval keep their previous values.
            mRetries = DEFAULT_RETRIES;
            mRetryWait = DEFAULT_RETRY_WAIT;
        }
    } // refreshIndicationServiceValues
    
    /**
     * A null instance changes nothing. Each of the four properties is applied only when present,
     * so a partial instance updates only some fields.
     */
    public void refreshIndicationServiceValues( CIMInstance ciIndicationService )
    {
        if ( null != ciIndicationService )
        {
            UnsignedInteger16 u16_value = (UnsignedInteger16) ciIndicationService
                    .getPropertyValue( CPN_DELIVERYRETRYATTEMPTS );
            if ( null != u16_value )
            {
                mRetries = u16_value.intValue();
            }
            
            UnsignedInteger32 u32_value = (UnsignedInteger32) ciIndicationService
                    .getPropertyValue( CPN_DELIVERYRETRYINTERVAL );
            if ( null != u32_value )
            {
                mRetryWait = u32_value.intValue();
            }
            
            u16_value = (UnsignedInteger16) ciIndicationService
                    .getPropertyValue( CPN_SUBSCRIPTIONREMOVALACTION );
            if ( null != u16_value )
            {
                mSubscriptionRemovalAction = u16_value.intValue();
            }
            
            u32_value = (UnsignedInteger32) ciIndicationService
                    .getPropertyValue( CPN_SUBSCRIPTIONREMOVALTIMEINTERVAL );
            if ( null != u32_value )
            {
                // Converts seconds to milliseconds in long arithmetic; for example 86,400 becomes
                // 86,400,000, a one-day window.
                mSubscriptionRemovalTimeInterval = u32_value.intValue() * 1000L;
            }
        }
    } // refreshIndicationServiceValues
    
    /**
     * Does nothing unless started, and clears mTLSInfo first, so any missing association, invalid
     * cipher, decryption failure or WBEMException leaves it null. It follows
     * CIM_ElementSettingData from the handler instance, in the ManagedElement role, to the first
     * CIM_SettingData found.
     */
    protected void refreshTLSInfo()
    {
        if ( mStarted )
        {
            mTLSInfo = null;
            if ( null != mInstIndicationHandler )
            {
                CIMObjectPath opIndicationHandler = mInstIndicationHandler.getObjectPath();
                
                try
                {
                    // mHandle is the inherited provider handle, here used for the associator
                    // lookup rather than mWBEMClient.
                    CloseableIterator ci = mHandle.associatorInstances(
                                             opIndicationHandler,
                                             "CIM_ElementSettingData",
                                             "CIM_SettingData",
                                             "ManagedElement",
                                             "SettingData",
                                             null );
                    if ( ci.hasNext() )
                    {
                        CIMInstance ciTlsInfo = (CIMInstance)ci.next();
                        
                        // Ensure that only valid ciphers are enabled
                        String [] enabledCipherSuites = (String []) ciTlsInfo.getPropertyValue( "EnabledCipherSuites" );
                        String result = CipherUtilities.validateCiphers( enabledCipherSuites );
                        // A non-null result from validateCiphers is logged as the invalid ciphers
                        // and no TLSInfo is built.
                        if ( null != result )
                        {
                            mLogger.log( Level.SEVERE, 
                                    "the SettingData instance, {0}, contains the following invalid ciphers: {1}",
                                    new Object[] { ciTlsInfo.getObjectPath(), result } );
                        }
                        else
                        {
                            String basedir = JServerProperties.getBasedir();
                            
                            Boolean bVal = (Boolean) ciTlsInfo.getPropertyValue( "MutualAuthenticationRequired" );
                            // An absent MutualAuthenticationRequired means false, while an absent
                            // ValidateCertHostName below means true.
                            boolean isMutualAuthenticationRequired = (null != bVal ? 
                                    bVal.booleanValue() : false );
                            
                            bVal = (Boolean) ciTlsInfo.getPropertyValue( "ValidateCertHostName" );
                            
                            boolean isValidateCertHostName =  null != bVal ? bVal.booleanValue() : true;
                            
                            String keyStoreFile = null;
                            
                            keyStoreFile = (String) ciTlsInfo.getPropertyValue( "KeyStoreFile" );
                            if ( null != keyStoreFile )
                            {
                                // MessageFormat swaps a {0} placeholder in the stored path for the
                                // server base directory, so the settings can hold paths relative
                                // to it.
                                keyStoreFile = MessageFormat.format( keyStoreFile, new Object [] { basedir } );
                            }
                            
                            String trustStoreFile = (String) ciTlsInfo.getPropertyValue( "TrustStoreFile" );
                            if ( null != trustStoreFile )
                            {
                                trustStoreFile =  MessageFormat.format( trustStoreFile, new Object [] { basedir } );
                            }
        
                            String keyStorePassword = (String)ciTlsInfo.getPropertyValue( "KeyStorePassword" );
                            String decryptedPassword = null;
                            try
                            {
                                // A decryption failure is logged and leaves decryptedPassword
                                // null, which skips building TLSInfo below.
                                decryptedPassword = TLSInfo.decryptPassword( keyStorePassword );
                            }
                            catch ( Exception e )
                            {
                                mLogger.log( Level.WARNING,
                                        "Could not decrypt keystore password in SettingData instance {0}",
                                        new Object [] { ciTlsInfo.getObjectPath() } );
                            }
                            
                            if ( null != decryptedPassword )
                            {
                                mTLSInfo = new TLSInfo(
                                        isMutualAuthenticationRequired,
                                        isValidateCertHostName,
                                        keyStoreFile,
                                        decryptedPassword,
                                        trustStoreFile,
                                        enabledCipherSuites );
                            }
                        }
                    }
                    else
                    {
                        mLogger.log( Level.WARNING,
                                    "Could not find SettingData instance for {0}",
                                    opIndicationHandler.getObjectName() );
                    }
                }
                catch( WBEMException we )
                {
                    mLogger.log( Level.SEVERE,
                            "Caught exception getting SettingData that is associated to {0}: {1} ",
                            new Object [] { opIndicationHandler, we } );
                }
            }
        }
    } // refreshTLSInfo
    
    /**
     * shutdown on the executor accepts no new tasks and does not interrupt running ones, so active
     * delivery tasks finish draining their queues. Calling stop first keeps deliverEvent from
     * submitting to the shut-down pool for a new destination.
     */
    public void shutdown()
    {
        mFailedSubscriptionMonitorTask.done();
        deliveryExecutor.shutdown();
    }
    
    /**
     * mStarted is set before the service values are read; those reads go through mWBEMClient,
     * which initialize must already have set.
     */
    public void start( CIMInstance instProvider )
    {
        mInstIndicationHandler = instProvider;
        
        mStarted = true;
        
        refreshIndicationServiceValues();
        
    } // start
    
    /**
     * Only blocks new events; running tasks keep delivering what is already queued.
     */
    public void stop()
    {
        mStarted = false;
    }
    
    /*******************************************************************
     * FailedSubscriptionInfo - 
     *******************************************************************/
    
    protected class FailedSubscriptionInfo 
    {
        private final CIMObjectPath mOpFailedSubscription;
        private final long mSubscriptionFailureTime;
    
        public FailedSubscriptionInfo( CIMObjectPath op, long subscriptionFailureTime ) 
        {
            mOpFailedSubscription = op;
            mSubscriptionFailureTime = subscriptionFailureTime;
        }
    
        public long getFailureTime() 
        {
            return mSubscriptionFailureTime;
        }
    
        public CIMObjectPath getSubscriptionObjectPath() 
        {
            return mOpFailedSubscription;
        }
    }
    
    /*******************************************************************
     * DeliverIndicationTask
     *******************************************************************/
    
    public class DeliverIndicationTask implements Runnable 
    {
        private final String mDestination;
        private LinkedBlockingQueue<IndicationDeliveryInfo> mDeliveryInfoQueue;
        /**
         * Counts failed attempts across indications and is reset only by a successful delivery.
         */
        private int mConsecutiveUnsuccessfullDeliveryAttempts;
        
        public DeliverIndicationTask( String destination,
                                      LinkedBlockingQueue<IndicationDeliveryInfo> deliveryInfoQueue )
        {
            mDestination = destination;
            mDeliveryInfoQueue = deliveryInfoQueue;
            mConsecutiveUnsuccessfullDeliveryAttempts = 0;
        }
        
        public void run() 
        {
            Thread currThread = Thread.currentThread();
            String groupName = currThread.getThreadGroup().getName();
            // Adds the destination to the thread name so that pool threads can be told apart.
            currThread.setName( groupName + ":"
                    + "DeliverIndicationTask" 
                    + " - " + mDestination );
            
            // Get the destination object
            Object dest = IndicationHandler.this.getDestinationObject( mDestination );
            
            boolean run = true;
            IndicationDeliveryInfo deliveryInfo = null;
            while ( run ) 
            {
                // If the destination has gone a bit idle and needs
                // to go to sleep for a while then have it sleep. It
                // should go to sleep if both the deliveryInfo variable is
                // null and the deliveryInfoQueue it empty
                if ( null == deliveryInfo && mDeliveryInfoQueue.isEmpty() )
                {
                    // Waits up to five one-second steps and breaks as soon as the queue has work,
                    // so a new event waits at most about one second.
                    for( int i = 0; i < 5; i++ )
                    {
                        try
                        {
                            Thread.sleep( 1000 );
                            
                            if ( !mDeliveryInfoQueue.isEmpty() )
                            {
                                break;
                            }
                        }
                        catch ( InterruptedException e )
                        {
                            // Don't worry about interrupted exception
                        }
                    }
                }
                
                if ( null == deliveryInfo )
                {
                    deliveryInfo = mDeliveryInfoQueue.poll();
                }
                
                // Check again to see if the deliveryInfo
                // is a null. This means that it has fallen 
                // asleep for a bit and now needs to shut 
                // down for quite some time
                synchronized( currentIndicationsMap ) 
                {
                    // This second poll happens under the map lock, which deliverEvent also takes
                    // when it adds, so no event can land in a queue after this final empty check.
                    // Clearing the entry lets the next event for this URI create a fresh queue and
                    // task.
                    if ( null == deliveryInfo && null == ( deliveryInfo = mDeliveryInfoQueue.poll() ) )
                    {
                        run = false;
                        mDeliveryInfoQueue = null;
                        currentIndicationsMap.remove( mDestination );
                        continue;
                    }
                } // synchronized( currentIndicationsMap )

                
                CIMInstance indication = deliveryInfo.getIndication();
                if ( null == indication ) 
                {
                    mLogger.severe( "Trying to deliver a null indication" );
                    // Skips a null indication without counting it as a failed attempt.
                    deliveryInfo = mDeliveryInfoQueue.poll();
                }
                else 
                {
                    // Taken before the attempt and used as the failure time of every indication
                    // that is given up on below.
                    long currentTime = System.currentTimeMillis();

                    // Attempt to deliver the indication
                    mLogger.log( Level.FINE,
                                    "Attempting to deliver indication {0} to {1}",
                                    new Object[] { indication.getObjectPath(),
                                                   deliveryInfo.getDestination() } );

                    // Deliver the indication
                    DeliveryStatus ds = deliverIndication( dest, indication );
                    
                    if ( DeliveryStatus.SUCCESSFUL == ds )
                    {
                        mLogger.log( Level.FINE,
                                             "Successfull delivered indication {0} to {1}",
                                             new Object[] { indication.getObjectPath(),
                                                            deliveryInfo.getDestination() } );

                        mConsecutiveUnsuccessfullDeliveryAttempts = 0;
                        // Moving on to the next item only after success keeps later indications
                        // behind the one being retried.
                        deliveryInfo = mDeliveryInfoQueue.poll();
                    }
                    else
                    {
                        mConsecutiveUnsuccessfullDeliveryAttempts++;
                        // Example: with mRetries at 3, attempts one to three fail with the counter
                        // at 1 to 3 and each is followed by a wait; the fourth failure makes it 4
                        // and gives up, so four attempts and, at the default, 90 seconds of
                        // waiting.
                        if ( mConsecutiveUnsuccessfullDeliveryAttempts > mRetries )
                        {
                            mLogger.log( Level.FINE,
                                            "Delivery of indication {0} to {1} was unsuccessful and max retries has already been met.  Mark all subscriptions for this destination as failed",
                                            new Object[] { indication.getObjectPath(),
                                                           deliveryInfo.getDestination() } );

                            // Handle the case if a certain number of retries has elapsed
                            // Mark all the current subscriptions for this destination as
                            // inactive
                            synchronized( currentIndicationsMap ) 
                            {
                                while ( null != deliveryInfo )
                                {
                                    deliveryFailure( deliveryInfo, currentTime );
                                    deliveryInfo = mDeliveryInfoQueue.poll();
                                } // while
                            } // synchronized
                        }
                        else
                        {
                            mLogger.log( Level.FINE,
                                                "Delivery of indication {0} to {1} was unsuccessful, will retry",
                                                new Object[] { indication.getObjectPath(),
                                                               deliveryInfo.getDestination() } );

                            // Sleep before attempting to deliver the indication again
                            if ( mRetryWait > 0 ) 
                            {
                                try 
                                {
                                    // The current deliveryInfo is kept, so the same indication is
                                    // sent again after the sleep.
                                    Thread.sleep( mRetryWait * 1000 );
                                } 
                                catch ( InterruptedException ie ) 
                                {
                                    // No need to do anything
                                }
                            }
                        }
                    } // else 
                }
            } // while ( run )
        } // run
    } // DeliverIndicationTask
    
    /*******************************************************************
    * FailedSubscriptionMonitorTask - 
    *******************************************************************/
    
    public class FailedSubscriptionMonitorTask implements Runnable 
    {
        public boolean mDone = false;
        
        /**
         * The loop sees the flag at its next check, within about one second because of the sleep.
         */
        public void done()
        {
            mDone = true;
        }

        public void run() 
        {
            Thread currThread = Thread.currentThread();
            String groupName = currThread.getThreadGroup().getName();
            currThread.setName( groupName + ":"
                    + "FailedSubscriptionMonitorTask" );

            while( !mDone )
            {
                long currentTime = System.currentTimeMillis();
                
                // Iterating a synchronized map's values needs the map's own lock, and this also
                // keeps deliveryFailure's check-and-update from running mid-scan.
                synchronized( mFailedSubscriptionHash )
                {
                    Iterator <FailedSubscriptionInfo> iter =
                        mFailedSubscriptionHash.values().iterator();
                    
                    while ( iter.hasNext() ) 
                    {
                        FailedSubscriptionInfo fsi = iter.next();
                        // Example: a failure at 1,000 ms with the 30-day interval expires once the
                        // clock passes 2,592,001,000 ms.
                        long maxLastTime = fsi.getFailureTime() + mSubscriptionRemovalTimeInterval;
                        
                        if ( currentTime > maxLastTime )
                        {
                            // The interval has expired so forget
                            // the earlier failure of this subscription.
                            iter.remove();
                        }
                    }
                }
                
                try 
                {
                    Thread.sleep( 1000 );
                } 
                catch ( InterruptedException ie ) 
                {
                    // Don't do anything
                }
            }
        } // run
    } // class FailedSubscriptionMonitorTask
    
    /**
     * Both UNSUCCESSFUL and ERROR count as a failed attempt in the delivery task, since it checks
     * only for SUCCESSFUL.
     */
    protected enum DeliveryStatus
    {
        SUCCESSFUL,
        UNSUCCESSFUL,
        ERROR
    }
}
